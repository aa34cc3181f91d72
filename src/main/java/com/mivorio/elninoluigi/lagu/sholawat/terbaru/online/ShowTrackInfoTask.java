/*
 * Runnable that swaps dialog 3 for dialog 2 for an item, filling the activity's track-info fields
 * from only the item's title and description and blanking artist, album, year and the Shoutcast
 * field.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class ShowTrackInfoTask implements Runnable {

    final AudioItem item;
    final Audio272105 activity;

    ShowTrackInfoTask(Audio272105 activity, AudioItem audioitem) {
        this.activity = activity;
        item = audioitem;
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
        // The scroll position is reset so the dialog opens at the top.
        activity.trackInfoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
