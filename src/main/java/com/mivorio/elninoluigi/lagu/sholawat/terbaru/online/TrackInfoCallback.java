package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class TrackInfoCallback implements InfoCallback {

	final AudioItem item;
	final Audio272105 activity;

	TrackInfoCallback(Audio272105 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	/**
	 * Fields are filled before dialog 2 is shown so it shows this track.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		// Swaps dialog 3 for dialog 2 once the info has arrived; nothing is pending any more.
		activity.currentTask = null;
		activity.pendingTrackItem = null;
		activity.removeDialog(3);
		activity.trackInfoTitle = item.title;
		// With no info, the fields are cleared so values from an earlier track do not show.
		if (trackinfo != null)
		{
			activity.trackInfoArtist = trackinfo.artist;
			activity.trackInfoAlbum = trackinfo.album;
			activity.trackInfoYear = trackinfo.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
