/*
 * Opens Audio272198's info dialog from the item alone when no retrieved details exist. run()
 * dismisses dialog 3, writes the item's title and description into the activity's info fields,
 * blanks the rest, resets the scroll to 0, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio272198TrackInfoFallback implements Runnable {
   final Audio272198 audio;
   final AudioItem item;

   Audio272198TrackInfoFallback(Audio272198 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed, then the info dialog opens with only the title and description; every
      // other field is blanked so that earlier values do not appear.
      this.audio.removeDialog(3);
      this.audio.infoTitle = this.item.title;
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoYear = "";
      this.audio.infoShoutcast = "";
      this.audio.infoDescription = this.item.description;
      this.audio.infoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
