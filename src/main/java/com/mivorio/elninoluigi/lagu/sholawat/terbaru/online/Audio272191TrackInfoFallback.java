package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Shows track info from the item alone, using only its title and description. Artist, album, year
 * and shoutcast are cleared so nothing from a previous track remains.
 */
final class Audio272191TrackInfoFallback implements Runnable {
    final Audio272191 this$0;
    final AudioItem val$item;
    
    Audio272191TrackInfoFallback(Audio272191 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }
    
    @Override
    public void run() {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
