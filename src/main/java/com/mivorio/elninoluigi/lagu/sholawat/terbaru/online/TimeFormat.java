/*
 * Truncates to whole seconds and never folds minutes into hours: 125,999 ms gives 2:05 and
 * 3,725,000 ms gives 62:05.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import java.util.Locale;

/**
 * Formats a position or duration in milliseconds, as AudioService reports them, as "m:ss".
 */
public class TimeFormat {

    public static String format(int millis) {
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
