/*
 * StreamMetadataTask callback bound to one Audio282080 and one item. onTrackInfo() forwards the
 * status with that item to showTrackInfo(). onError() records the URL for a fetch failure or a
 * non-status page.
 */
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
    public final void onTrackInfo(final StreamStatus status) {
        this.activity.showTrackInfo(this.item, status);
    }
    
    /**
     * The text is kept only for these two codes; other errors are ignored.
     */
    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the URL
        if (code == StreamMetadataTask.ERROR_NOT_STATUS_PAGE || code == StreamMetadataTask.ERROR_FETCH) {
            // A later error overwrites the URL kept from an earlier one; nothing clears it here.
            this.activity.lastBadHtml = url;
        }
    }
}
