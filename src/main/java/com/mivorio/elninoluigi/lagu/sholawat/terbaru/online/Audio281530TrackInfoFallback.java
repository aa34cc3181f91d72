/*
 * Shows Audio281530's info dialog from the item alone. run() dismisses dialog 3, takes the title
 * and description from the item, blanks artist, album, year and Shoutcast, resets the scroll to 0
 * and shows dialog 2.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio281530TrackInfoFallback implements Runnable {
    final Audio281530 activity;
    final AudioItem item;

    Audio281530TrackInfoFallback(final Audio281530 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
