/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be retrieved,
 * with audio as the toast's context.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {

    final Audio271952 audio;

    UnableToGetInfoRunnable(Audio271952 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
