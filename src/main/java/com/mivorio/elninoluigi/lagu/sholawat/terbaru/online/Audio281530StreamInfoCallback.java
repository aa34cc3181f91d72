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
    public final void onError(final String msg, final int status) {
        // Only status -1 and -3 keep the message as lastBadHtml; every other status is ignored.
        switch (status) {
            case -1:
            case -3: {
                activity.lastBadHtml = msg;
            }
        }
    }
}
