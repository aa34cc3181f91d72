package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Passes stream-info results on to the activity.
 */
final class TrackInfoPlayerCallback implements StreamMetadataTask.PlayerCallback {

  private final Audio272150 activity;
  private final AudioItem audioItem;
  
  TrackInfoPlayerCallback(Audio272150 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
	}

	@Override
  public final void onTrackInfo(TrackInfo2 trackInfo2)
  {
	  activity.showTrackInfo(audioItem, trackInfo2);
  }

 
 
  @Override
  public final void onError(String errorHtml, int type)
  {
    // Only error types -3 and -1 keep the HTML. All other error types are dropped.
    if (type == -3 || type == -1) {
      activity.lastBadHtml = errorHtml;
    }
  }

  

}
