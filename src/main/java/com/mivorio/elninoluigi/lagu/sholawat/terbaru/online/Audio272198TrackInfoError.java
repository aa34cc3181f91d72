/*
 * Ends a failed track-info request on Audio272198: run() dismisses dialog 3 and then shows a long
 * toast saying the track info could not be obtained.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.widget.Toast;

final class Audio272198TrackInfoError implements Runnable {
   final Audio272198 audio;

   Audio272198TrackInfoError(Audio272198 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      // Dialog 3 is removed before the toast appears.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
