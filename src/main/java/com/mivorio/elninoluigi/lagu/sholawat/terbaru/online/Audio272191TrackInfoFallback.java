package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Shows track info from the item alone, using only its title and description. Artist, album, year
 * and shoutcast are cleared so nothing from a previous track remains.
 */
final class Audio272191TrackInfoFallback implements Runnable {
    final Audio272191 activity;
    final AudioItem item;
    
    Audio272191TrackInfoFallback(Audio272191 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void run() {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
