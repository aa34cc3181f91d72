/*
 * Runnable that fills Audio271952's track-info fields from an AudioItem's title and description
 * alone, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio271952 audio;

    ShowTrackInfoRunnable(Audio271952 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast are blanked so values from an earlier item do not
        // show.
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
