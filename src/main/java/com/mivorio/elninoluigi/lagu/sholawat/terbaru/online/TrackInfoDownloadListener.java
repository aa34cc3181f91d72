package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Passes downloaded track info to the activity; failures change nothing except the response kept
 * below.
 */
final class TrackInfoDownloadListener implements StreamMetadataTask.PlayerCallback {

	final AudioItem item;
	final Audio272105 activity;

	TrackInfoDownloadListener(Audio272105 activity, AudioItem audioitem)
	{
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo2 trackinfo)
	{
		activity.showTrackInfo(item, trackinfo);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Keep the response for these failure codes.
		if (code == -3 || code == -1)
		{
			activity.lastBadHtml = html;
			return;
		} else
		{
			return;
		}
	}
}
