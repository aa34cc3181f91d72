/*
 * Every method returns the link itself, parsed when it arrives as a String, whatever code is
 * passed.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.net.Uri;

/**
 * Makes the Uri that a web screen hands to another app. The number each screen passes with a
 * scheme is named nowhere; the links are used as the page gives them.
 */
public final class UriBuilder {
    private UriBuilder() {
    }

    public static Uri build(String url, int code) {
        return Uri.parse(url);
    }

    public static Uri build(Uri uri, int code) {
        return uri;
    }

    /**
     * The link to open in another app when a screen hands every link outside (never, as the
     * screens are set).
     */
    public static Uri convert(Uri uri) {
        return uri;
    }
}
