package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio272198$18 implements Runnable {
   final Audio272198 audio;
   final AudioItem item;

   Audio272198$18(Audio272198 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed, then the info dialog opens with only the title and description; every
      // other field is blanked so that earlier values do not appear.
      this.audio.removeDialog(3);
      Audio272198.access$5300(this.audio);
      Audio272198.access$5500(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio272198.access$5100(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
