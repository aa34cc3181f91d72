package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

/**
 * Stand-in for the ad service's settings (ads are not rebuilt): where an ad goes on a screen.
 */
public class AdConfig {

    public enum AdPosition {
        CONTENT, DEFAULT
    }
}
