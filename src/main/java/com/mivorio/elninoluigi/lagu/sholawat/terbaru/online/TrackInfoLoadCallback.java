package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class TrackInfoLoadCallback implements StreamMetadataTask.PlayerCallback {

    final AudioItem item;
    final Audio271952 audio;

    TrackInfoLoadCallback(Audio271952 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(TrackInfo2 ti) {
        audio.showTrackInfo(item, ti);
    }

    @Override
    public final void onError(String rawInfo, int length) {
        // Only codes -3 and -1 keep the raw response in lastBadHtml; other errors are dropped.
        if (length == -3 || length == -1) {
            audio.lastBadHtml = rawInfo;
        }
    }
}
