package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Shows the track info of the captured item. With null info, artist, album and year are set to
 * empty strings so values from a previously shown track do not remain.
 */
final class Audio272191TrackInfoCallback implements InfoCallback {
    final Audio272191 activity;
    final AudioItem item;
    
    Audio272191TrackInfoCallback(Audio272191 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(TrackInfo info) {
        this.activity.removeDialog(3);
        this.activity.trackInfoTitle = this.item.title;
        if (info != null) {
            this.activity.trackInfoArtist = info.artist;
            this.activity.trackInfoAlbum = info.album;
            this.activity.trackInfoYear = info.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is set before dialog 2 is shown.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
