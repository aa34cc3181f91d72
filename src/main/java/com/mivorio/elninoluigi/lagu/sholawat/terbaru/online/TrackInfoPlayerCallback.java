/*
 * Receives stream metadata results for one AudioItem: track info goes to the activity, and the URL
 * of some failures is kept in lastBadHtml.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class TrackInfoPlayerCallback implements StreamMetadataTask.PlayerCallback {

  private final Audio272150 activity;
  private final AudioItem audioItem;
  
  TrackInfoPlayerCallback(Audio272150 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
	}

	@Override
  public final void onTrackInfo(StreamStatus status)
  {
	  // Hands over the item captured at construction, so the activity knows which track the status
	  // belongs to.
	  activity.showTrackInfo(audioItem, status);
  }

 
 
  @Override
  public final void onError(String url, int code)
  {
    // Only these two error codes keep the URL. All other error codes are dropped.
    if (code == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || code == StreamMetadataTask.ERROR_FETCH) {
      activity.lastBadHtml = url;
    }
  }

  

}
