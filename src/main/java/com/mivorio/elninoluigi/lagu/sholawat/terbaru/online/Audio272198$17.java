package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio272198$17 implements InfoCallback {
   final Audio272198 audio;
   final AudioItem item;

   Audio272198$17(Audio272198 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(TrackInfo track) {
      // Dialog 3 is removed before the info dialog is shown.
      this.audio.removeDialog(3);
      Audio272198.access$5300(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      if(track != null) {
         this.audio.trackInfoArtist = track.artist;
         this.audio.trackInfoAlbum = track.album;
         this.audio.trackInfoYear = track.year;
      } else {
         this.audio.trackInfoArtist = "";
         this.audio.trackInfoAlbum = "";
         this.audio.trackInfoYear = "";
      }

      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio272198.access$5100(this.audio);
      // The flag is set before showDialog(2).
      this.audio.showingTrackInfo = true;
      Audio272198.access$5500(this.audio);
      this.audio.showDialog(2);
   }
}
