package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Passes the track info retrieved for one item, or a retrieval error, back to the activity.
 */
final class Audio282080StreamInfoCallback implements StreamMetadataTask.PlayerCallback {
    final Audio282080 activity;
    final AudioItem item;
    
    Audio282080StreamInfoCallback(final Audio282080 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final StreamStatus trackInfo2) {
        this.activity.showTrackInfo(this.item, trackInfo2);
    }
    
    /**
     * The text is kept only for these two codes; other errors are ignored.
     */
    @Override
    public final void onError(final String s, final int n) {
        // Only codes -3 and -1 keep the returned text
        if (n == -3 || n == -1) {
            this.activity.lastBadHtml = s;
        }
    }
}
