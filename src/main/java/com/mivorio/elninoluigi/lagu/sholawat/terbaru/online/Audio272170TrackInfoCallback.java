/*
 * Copies one tag lookup result for an AudioItem into Audio272170's track-info fields, then
 * replaces dialog 3 with dialog 2. Title and description always come from the item, and artist,
 * album and year come from the result.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class Audio272170TrackInfoCallback implements InfoCallback {

	private final Audio272170 owner;
	final AudioItem item;

	Audio272170TrackInfoCallback(Audio272170 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 is shown with the new details.
		this.owner.removeDialog(3);
		this.owner.trackInfoTitle = this.item.title;
		// A null info sets artist, album and year to blank rather than leaving earlier values.
		if (info != null) {
			this.owner.trackInfoArtist = info.artist;
			this.owner.trackInfoAlbum = info.album;
			this.owner.trackInfoYear = info.year;
		} else {
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
		}
		// Always blank for an item's track info.
		this.owner.trackInfoShoutcast = "";
		this.owner.trackInfoDescription = this.item.description;
		
		// Each new info opens scrolled to the top.
		this.owner.trackInfoScrollY = 0;
		// The flag is set before showDialog(2), the call that displays these values.
		this.owner.showingTrackInfo = true;

		this.owner.showDialog(2);
	}
}
