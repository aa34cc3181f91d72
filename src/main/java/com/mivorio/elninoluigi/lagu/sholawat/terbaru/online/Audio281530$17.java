package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

// Callback after track information has been loaded
final class Audio281530$17 implements InfoCallback {
    final Audio281530 this$0;
    final AudioItem val$item;

    Audio281530$17(final Audio281530 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void onInfoLoaded(final TrackInfo trackInfo) {
        // The old dialog is removed before the info fields are filled, and infoReady is set only
        // after prepareDialogBinding so dialog 2 is shown with bound values.
        this$0.removeDialog(3);
        this$0.unwireDialogs();
        this$0.itemTitle = val$item.title;
        // With no track info the fields become empty strings rather than null, so the dialog shows
        // blanks.
        if (trackInfo != null) {
            this$0.infoTitle = trackInfo.title;
            this$0.infoArtist = trackInfo.artist;
            this$0.infoAlbum = trackInfo.album;
        } else {
            this$0.infoTitle = "";
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
        }
        this$0.infoNote = "";
        this$0.itemUrl = val$item.url;
        this$0.prepareDialogBinding();
        this$0.infoReady = true;
        this$0.wireCancelDialogs();
        this$0.showDialog(2);
    }
}
