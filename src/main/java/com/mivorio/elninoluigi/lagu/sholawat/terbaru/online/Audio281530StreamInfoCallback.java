/*
 * Receives a StreamMetadataTask result for one Audio281530 item. A status goes to showTrackInfo()
 * with the item fixed at construction. A fetch error or a page that is not a status page records
 * the failing URL in lastBadHtml.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

// Callback to handle actual track information
final class Audio281530StreamInfoCallback implements StreamMetadataTask.PlayerCallback {
    final Audio281530 activity;
    final AudioItem item;

    Audio281530StreamInfoCallback(final Audio281530 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final StreamStatus info) {
        activity.showTrackInfo(item, info);
    }

    @Override
    public final void onError(final String url, final int code) {
        // Only these two codes keep the URL as lastBadHtml; every other code is ignored.
        switch (code) {
            case StreamMetadataTask.ERROR_FETCH:
            case StreamMetadataTask.ERROR_NOT_STATUS_PAGE: {
                activity.lastBadHtml = url;
            }
        }
    }
}
