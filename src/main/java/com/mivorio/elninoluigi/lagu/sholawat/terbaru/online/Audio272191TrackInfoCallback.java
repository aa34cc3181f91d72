package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Shows the track info of the captured item. With null info, artist, album and year are set to
 * empty strings so values from a previously shown track do not remain.
 */
final class Audio272191TrackInfoCallback implements InfoCallback {
    final Audio272191 this$0;
    final AudioItem val$item;
    
    Audio272191TrackInfoCallback(Audio272191 activity, AudioItem item) {
        super();
        this.this$0 = activity;
        this.val$item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        this.this$0.trackInfoTitle = this.val$item.title;
        if (info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
