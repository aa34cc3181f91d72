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
	public final void onError(String reason, int responseCode) {
		// Only response codes -3 and -1 keep the reason text; other failures are ignored here.
		if (responseCode == -3 || responseCode == -1) {
			this.owner.lastBadHtml = reason;
		}
	}
}
