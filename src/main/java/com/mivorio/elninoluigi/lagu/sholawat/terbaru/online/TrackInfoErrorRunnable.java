/*
 * Runnable that removes dialog 3 and shows a long toast saying the track info could not be
 * fetched.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class TrackInfoErrorRunnable implements Runnable {

  private final Audio272150 activity;
  
  TrackInfoErrorRunnable(Audio272150 activity)
  {
    this.activity = activity;
    
  }

  @Override
  public final void run()
  {
	  activity.removeDialog(3);
	  android.widget.Toast.makeText(activity,  R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG).show();
  }
}
