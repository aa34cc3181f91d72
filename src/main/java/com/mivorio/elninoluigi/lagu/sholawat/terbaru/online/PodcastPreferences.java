/*
 * Holds the audio screens' player settings, which are read at start; the player type is a
 * constant.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;

/**
 * The player settings the audio screens read when they start.
 */
public class PodcastPreferences {

    /** AudioService has one way of playing, so every screen gets STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
