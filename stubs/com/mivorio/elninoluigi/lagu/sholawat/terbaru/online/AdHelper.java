package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service (ads are not rebuilt): it loads nothing and leaves the ad
 * container as it is, so the screens run.
 */
public class AdHelper {

    public static void initialize() {
    }

    public static void loadAd(Activity activity, LinearLayout container) {
        loadAd(activity, container, AdConfig.AdPosition.DEFAULT);
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.AdPosition position) {
    }

    public static void refresh() {
    }
}
