/*
 * Removes dialog 3 and fills the activity's track-info fields from the AudioItem alone, with no
 * stream metadata.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Shows dialog 2 with only the title and description filled in.
 */
final class TrackInfoFallbackRunnable implements Runnable {

  private final Audio272150 activity;
  private final AudioItem audioItem;
  
  TrackInfoFallbackRunnable(Audio272150 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
	  activity.removeDialog(3);
	  activity.trackInfoTitle = audioItem.title;
	  // Fields with no source become empty strings and the scroll goes back to the top, so values
	  // from an earlier track are not carried over.
	  activity.trackInfoArtist = "";
	  activity.trackInfoAlbum = "";
	  activity.trackInfoYear = "";
	  activity.trackInfoShoutcast = "";
	  activity.trackInfoDescription = audioItem.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
