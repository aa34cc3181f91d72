/*
 * Takes one tag lookup result for an AudioItem and copies it into Audio272150's track-info fields.
 * It then swaps the progress dialog (3) for dialog 2, so every field is set before showDialog(2)
 * runs.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio272150TrackInfoCallback implements InfoCallback {

  private final Audio272150 activity;
  private final AudioItem audioItem;
  
  Audio272150TrackInfoCallback(Audio272150 activity, AudioItem audioItem)
  {
    this.activity = activity;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
	  // Dialog 3 is removed before dialog 2 is shown.
	  activity.removeDialog(3);
	  activity.trackInfoTitle = audioItem.title;
    // A null trackInfo leaves artist, album and year empty, so nothing from an earlier track
    // shows. Title and description always come from audioItem.
    if (trackInfo != null) {
	    activity.trackInfoArtist = trackInfo.artist;
	    activity.trackInfoAlbum = trackInfo.album;
	    activity.trackInfoYear = trackInfo.year;
    } else {
	    activity.trackInfoArtist = "";
	    activity.trackInfoAlbum = "";
	    activity.trackInfoYear = "";
    }
    // A tag result never carries a stream status, so this field is always blanked.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    // Each newly shown info starts scrolled to the top.
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(2);
  }
}
