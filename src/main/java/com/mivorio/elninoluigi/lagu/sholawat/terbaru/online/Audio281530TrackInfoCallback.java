package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

// Callback after track information has been loaded
final class Audio281530TrackInfoCallback implements InfoCallback {
    final Audio281530 this$0;
    final AudioItem val$item;

    Audio281530TrackInfoCallback(final Audio281530 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // The old dialog is removed before the info fields are filled, and showingTrackInfo is set
        // only after that, so dialog 2 is shown with the new values.
        this$0.removeDialog(3);
        this$0.trackInfoTitle = val$item.title;
        // With no track info the fields become empty strings rather than null, so the dialog shows
        // blanks.
        if (trackInfo != null) {
            this$0.trackInfoArtist = trackInfo.artist;
            this$0.trackInfoAlbum = trackInfo.album;
            this$0.trackInfoYear = trackInfo.year;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
