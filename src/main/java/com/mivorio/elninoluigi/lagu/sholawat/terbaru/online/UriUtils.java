/*
 * Classifies a link by its scheme as in-app or web, and turns a link into text for display.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.net.Uri;

/**
 * Checks and display forms of the links the web screens route.
 */
public final class UriUtils {
    private UriUtils() {
    }

    /**
     * An in-app link has the scheme mivorio, for example mivorio:Html93091 (see IntentUtils).
     */
    public static boolean isInternalLink(Uri uri) {
        // The comparison is exact, so MIVORIO: is not in-app, unlike the case-insensitive http
        // check below. A link with no scheme is neither.
        return "mivorio".equals(uri.getScheme());
    }

    /**
     * True for the http and https links, which the WebView loads itself.
     */
    public static boolean isHttpUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * The link with its scheme in lower case, as the dialer expects it.
     */
    public static String normalize(Uri uri) {
        // normalizeScheme lowercases only the scheme, so TEL:123 becomes tel:123.
        return uri.normalizeScheme().toString();
    }

    /**
     * The link as a reader sees it, with escaped characters decoded.
     */
    public static String getDisplayString(Uri uri) {
        // Percent escapes are decoded, so %20 shows as a space.
        return Uri.decode(uri.toString());
    }

    /**
     * The display text without its scheme and slashes, for example example.com/page for
     * https://example.com/page.
     */
    public static String toDisplayPath(String displayText) {
        int start = displayText.indexOf("://");
        // Text without :// is returned as it is, so tel:123 stays tel:123.
        return start < 0 ? displayText : displayText.substring(start + 3);
    }
}
