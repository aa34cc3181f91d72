package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Callback for loading the track info of one item. It hands the loaded info together with the
 * captured item to Audio272191.
 */
final class Audio272191StreamInfoCallback implements StreamMetadataTask.PlayerCallback {
    final Audio272191 activity;
    final AudioItem item;
    
    Audio272191StreamInfoCallback(Audio272191 activity, AudioItem item) {
        super();
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public void onTrackInfo(StreamStatus info) {
        this.activity.showTrackInfo(this.item, info);
    }
    
    @Override
    public void onError(String response, int code) {
        // Only the responses of the error codes -3 and -1 are kept
        switch(code) {
            case -3: case -1: {
                this.activity.lastBadHtml = response;
            }
            // All other codes land in this empty branch and are ignored.
            default: {
            }
        }
    }
}
