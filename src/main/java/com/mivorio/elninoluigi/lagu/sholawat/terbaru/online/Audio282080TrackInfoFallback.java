/*
 * Runnable that dismisses dialog 3, then fills Audio282080's trackInfo fields from one item,
 * blanking artist, album, year and Shoutcast, before it shows dialog 2.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Shows track info for an item without any retrieved details: only the title and description are
 * filled in.
 */
final class Audio282080TrackInfoFallback implements Runnable {
    final Audio282080 activity;
    final AudioItem item;
    
    Audio282080TrackInfoFallback(final Audio282080 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = this.item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = this.item.description;
        // Reset to 0 so an offset left by a previous item's info does not carry over.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
