/*
 * Ends a failed lookup on Audio272170: it removes the progress dialog (3) and shows a long toast
 * saying the track info could not be read.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.widget.Toast;

final class Audio272170TrackInfoError implements Runnable {

	private final Audio272170 owner;

	Audio272170TrackInfoError(Audio272170 playerActivity) {
		this.owner = playerActivity;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
