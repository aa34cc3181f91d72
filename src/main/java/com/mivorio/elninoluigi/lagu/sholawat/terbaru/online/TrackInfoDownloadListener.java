package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Passes downloaded track info to the activity; failures change nothing except the URL kept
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
	public final void onTrackInfo(StreamStatus status)
	{
		activity.showTrackInfo(item, status);
	}

	@Override
	public final void onError(String url, int code)
	{
		// Keep the URL for these failure codes.
		if (code == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || code == StreamMetadataTask.ERROR_FETCH)
		{
			activity.lastBadHtml = url;
			return;
		} else
		{
			return;
		}
	}
}
