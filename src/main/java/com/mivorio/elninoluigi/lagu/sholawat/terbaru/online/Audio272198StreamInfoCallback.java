package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio272198StreamInfoCallback implements StreamMetadataTask.PlayerCallback {
   final Audio272198 audio;
   final AudioItem item;

   Audio272198StreamInfoCallback(Audio272198 audio, AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(StreamStatus tag) {
      this.audio.showTrackInfo(this.item, tag);
   }

   @Override
   public final void onError(String data, int status) {
      // Only statuses -3 and -1 record the data; every other status is ignored.
      switch(status) {
      case -3:
      case -1:
         this.audio.lastBadHtml = data;
      default:
      }
   }
}
