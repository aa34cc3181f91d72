package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio281530TrackInfoFallback implements Runnable {
    final Audio281530 this$0;
    final AudioItem val$item;

    Audio281530TrackInfoFallback(final Audio281530 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
