/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable; Toast needs a Looper
 * thread, usually the UI thread.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {

	final Audio272105 activity;

	TrackInfoErrorTask(Audio272105 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
