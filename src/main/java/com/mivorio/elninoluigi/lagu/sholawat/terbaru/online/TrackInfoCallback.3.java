package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class TrackInfoCallback implements InfoCallback {

	private final Audio272170 owner;
	final AudioItem item;

	TrackInfoCallback(Audio272170 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		this.owner.removeDialog(3);
		Audio272170.clearTrackInfoView(this.owner);
		this.owner.trackInfoTitle = this.item.c;
		// A null info sets artist, album and year to blank rather than leaving earlier values.
		if (info != null) {
			this.owner.trackInfoArtist = info.c;
			this.owner.trackInfoAlbum = info.d;
			this.owner.trackInfoYear = info.e;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always blank for an item's track info.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.d;
		
		Audio272170.updateTrackInfoView(this.owner);
		this.owner.showingTrackInfo = true;

		Audio272170.showTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
