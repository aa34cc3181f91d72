/*
 * Finds the running screen's row in two string arrays and returns the title at that row.
 * getScreenIndex looks up the class name in the screens array, and getScreenTitle uses that index
 * in the titles array, so both arrays must list the screens in the same order.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;

import java.util.Arrays;

/**
 * A screen's place in the start screen's list (R.array.activity_000_screens) and the title
 * listed there (R.array.activity_000_titles).
 */
public final class ActivityStyleUtils {
    private ActivityStyleUtils() {
    }

    /**
     * The index of the screen's class in the start screen's list, -1 when it is not listed.
     */
    public static int getScreenIndex(Context context) {
        // The match is on the fully qualified class name and must be exact; for example, a
        // subclass of a listed screen gives -1.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_screens))
                .indexOf(context.getClass().getName());
    }

    /**
     * The title listed at index, or the app's name when the index lists nothing.
     */
    public static String getScreenTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // Both -1 from getScreenIndex and an index past the end of a shorter titles array fall
        // back to the app's name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
