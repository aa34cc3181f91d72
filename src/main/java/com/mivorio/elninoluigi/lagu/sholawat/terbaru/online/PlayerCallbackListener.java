package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class PlayerCallbackListener implements StreamMetadataTask.PlayerCallback {

	final AudioItem item;

	final Audio272170 owner;

	PlayerCallbackListener(Audio272170 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(StreamStatus info) {
		this.owner.showTrackInfo(this.item, info);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two codes keep the stream's URL; other failures are ignored here.
		if (code == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || code == StreamMetadataTask.ERROR_FETCH) {
			this.owner.lastBadHtml = url;
		}
	}
}
