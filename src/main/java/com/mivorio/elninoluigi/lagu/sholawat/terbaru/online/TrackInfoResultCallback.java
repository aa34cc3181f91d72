/*
 * InfoCallback that fills Audio271952's track-info fields from a TrackInfo result plus the item's
 * title and description. It resets the scroll position, then replaces dialog 3 with dialog 2.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class TrackInfoResultCallback implements InfoCallback {

    final AudioItem item;
    final Audio271952 audio;

    TrackInfoResultCallback(Audio271952 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo ti) {
        audio.removeDialog(3);
        audio.trackInfoTitle = item.title;
        // A null result blanks artist, album and year rather than leaving an earlier track's
        // values.
        if (ti != null) {
            audio.trackInfoArtist = ti.artist;
            audio.trackInfoAlbum = ti.album;
            audio.trackInfoYear = ti.year;
        }
        else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        // The Shoutcast field is cleared on every call, whatever ti holds.
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Fields are set before dialog 2 is shown, so it displays the current
        // values.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
