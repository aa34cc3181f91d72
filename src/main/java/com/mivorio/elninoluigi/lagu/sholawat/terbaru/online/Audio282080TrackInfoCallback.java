/*
 * Turns a loaded TrackInfo into Audio282080's info dialog. onTrackInfo() dismisses dialog 3 and
 * copies the fixed item's title and description, plus the info's artist, album and year, into the
 * activity's trackInfo fields. It then clears Shoutcast and the scroll and opens dialog 2.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Fills the activity's track-info fields for one item. When trackInfo is null, artist, album and
 * year are blank.
 */
final class Audio282080TrackInfoCallback implements InfoCallback {
    final Audio282080 activity;
    final AudioItem item;
    
    Audio282080TrackInfoCallback(final Audio282080 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Dialog 3 is removed before the fields are refilled; all fields must be set before
        // showDialog(2).
        activity.removeDialog(3);
        activity.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
        // Members are copied as they are, so a null artist, album or year in a non-null trackInfo
        // stays null rather than blank.
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
        }
        else {
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
