/*
 * Failure path of an Audio281530 track-info request: run() dismisses dialog 3, then shows a long
 * toast saying the track info could not be obtained.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.widget.Toast;

final class Audio281530TrackInfoError implements Runnable {
    final Audio281530 activity;

    Audio281530TrackInfoError(final Audio281530 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
