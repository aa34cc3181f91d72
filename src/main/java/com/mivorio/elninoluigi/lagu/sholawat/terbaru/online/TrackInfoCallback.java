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
	 * Fields are filled before updateTrackInfoViews so the views show this track.
	 */
	@Override
	public final void onInfo(TrackInfo trackinfo)
	{
		// Swaps dialog 3 for dialog 2 once the info has arrived.
		activity.removeDialog(3);
		Audio272105.stopBlinking(activity);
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
		Audio272105.updateTrackInfoViews(activity);
		activity.showingTrackInfo = true;
		Audio272105.startRefreshProgress(activity);
		activity.showDialog(2);
	}
}
