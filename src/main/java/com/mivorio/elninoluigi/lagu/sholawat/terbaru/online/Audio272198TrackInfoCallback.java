/*
 * Copies one tag lookup result for an AudioItem into Audio272198's info fields, then replaces the
 * progress dialog (3) with dialog 2. A null result blanks artist, album and year.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio272198TrackInfoCallback implements InfoCallback {
   final Audio272198 audio;
   final AudioItem item;

   Audio272198TrackInfoCallback(Audio272198 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo track) {
      // Dialog 3 is removed before the info dialog is shown.
      this.audio.removeDialog(3);
      this.audio.infoTitle = this.item.title;
      if(track != null) {
         this.audio.infoArtist = track.artist;
         this.audio.infoAlbum = track.album;
         this.audio.infoYear = track.year;
      } else {
         this.audio.infoArtist = "";
         this.audio.infoAlbum = "";
         this.audio.infoYear = "";
      }

      // Tags hold no stream status, so the shoutcast field is blanked.
      this.audio.infoShoutcast = "";
      this.audio.infoDescription = this.item.description;
      // Each new info starts scrolled to the top.
      this.audio.infoScrollY = 0;
      // The flag is set before showDialog(2).
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
   }
}
