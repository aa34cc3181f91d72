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
		// Duration 1 equals Toast.LENGTH_LONG.
		Toast toast = Toast.makeText(activity, R.string.unable_to_get_track_info, 1);
		toast.show();
	}
}
