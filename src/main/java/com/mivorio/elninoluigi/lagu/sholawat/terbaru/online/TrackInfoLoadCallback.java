/*
 * Receives StreamMetadataTask results for one AudioItem. A status goes to audio.showTrackInfo with
 * that item, and two error codes record the failing URL on audio.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

final class TrackInfoLoadCallback implements StreamMetadataTask.PlayerCallback {

    final AudioItem item;
    final Audio271952 audio;

    TrackInfoLoadCallback(Audio271952 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }


    @Override
    public final void onTrackInfo(StreamStatus status) {
        audio.showTrackInfo(item, status);
    }

    @Override
    public final void onError(String url, int code) {
        // Only these two codes keep the URL in lastBadHtml; other errors are dropped.
        if (code == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || code == StreamMetadataTask.ERROR_FETCH) {
            audio.lastBadHtml = url;
        }
    }
}
