/*
 * Passes a stream status lookup for one AudioItem to Audio272198.showTrackInfo. On a
 * not-a-status-page or fetch error it stores the URL in lastBadHtml.
 */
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
   public final void onError(String url, int code) {
      // Only these two codes record the URL; every other code is ignored.
      switch(code) {
      case StreamMetadataTask.ERROR_NOT_STATUS_PAGE:
      case StreamMetadataTask.ERROR_FETCH:
         // Execution then runs into the empty default, which does nothing more.
         this.audio.lastBadHtml = url;
      default:
      }
   }
}
