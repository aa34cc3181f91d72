/*
 * Failure path of an Audio282080 track-info request. It holds only the activity, so one error
 * Runnable serves any item whose info could not be obtained.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.widget.Toast;

final class Audio282080TrackInfoError implements Runnable
{
  final Audio282080 activity;

  Audio282080TrackInfoError(Audio282080 activity)
  {
    this.activity = activity;
  }

  /**
   * Removes dialog 3 and reports with a toast that the track info could not be obtained.
   */
  public final void run()
  {
    activity.removeDialog(3);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
