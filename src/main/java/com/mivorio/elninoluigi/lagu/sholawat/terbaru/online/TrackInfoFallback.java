/*
 * Fills the owner's track-info fields from the item's title and description only, blanks the other
 * fields, then removes dialog 3 and shows dialog 2.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class TrackInfoFallback implements Runnable {

	private final Audio272170 owner;
	final AudioItem item;

	TrackInfoFallback(Audio272170 owner, AudioItem audioItem) {
		this.owner = owner;
		this.item = audioItem;
	}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			this.owner.trackInfoTitle = this.item.title;
			// Empty strings clear values that an earlier track may have set.
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			
			this.owner.trackInfoScrollY = 0;
			this.owner.showingTrackInfo = true;
	
			this.owner.showDialog(2);
		}
	}
