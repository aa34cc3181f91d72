package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio281530$18 implements Runnable {
    final Audio281530 this$0;
    final AudioItem val$item;

    Audio281530$18(final Audio281530 this$0, final AudioItem val$item) {
        this.this$0 = this$0;
        this.val$item = val$item;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        this$0.unwireDialogs();
        this$0.wireCancelDialogs();
        this$0.itemTitle = val$item.title;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoNote = "";
        this$0.itemUrl = val$item.url;
        this$0.prepareDialogBinding();
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
