/*
 * Declares the single callback that metadata tasks use to deliver their result.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Receives the tags read by AssetInfoTask or HttpInfoTask on the main thread; null when they could
 * not be read.
 */
public interface InfoCallback {

    void onTrackInfo(TrackInfo info);
}
