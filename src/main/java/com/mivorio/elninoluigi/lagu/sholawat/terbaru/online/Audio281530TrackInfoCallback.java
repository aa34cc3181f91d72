/*
 * Turns a loaded TrackInfo for one item into Audio281530's info dialog. onTrackInfo() dismisses
 * dialog 3 and copies the item's title and description, plus the info's artist, album and year,
 * into the activity's trackInfo fields. It then clears Shoutcast and the scroll and shows dialog
 * 2. The item is fixed at construction, so each request needs its own callback.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

// Callback after track information has been loaded
final class Audio281530TrackInfoCallback implements InfoCallback {
    final Audio281530 activity;
    final AudioItem item;

    Audio281530TrackInfoCallback(final Audio281530 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The old dialog is removed before the info fields are filled, and showingTrackInfo is set
        // only after that, so dialog 2 is shown with the new values.
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        // With no track info the fields become empty strings rather than null, so the dialog shows
        // blanks.
        if (trackInfo != null) {
            // Members are copied as they are, so a null artist, album or year inside a non-null
            // trackInfo stays null rather than becoming blank.
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
