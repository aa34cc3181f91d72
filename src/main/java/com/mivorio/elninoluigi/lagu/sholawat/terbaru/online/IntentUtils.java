/*
 * Starts screens, messaging apps and viewers for links from the web screens.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Intents of the web screens' links.
 */
public final class IntentUtils {
    private IntentUtils() {
    }

    /**
     * Starts the screen that an in-app link names: mivorio:Html93091 opens the screen
     * Html93091, and mivorio:Html93091/page2.html opens that page of its assets.
     * Returns false when the app has no such screen.
     */
    public static boolean handleInternalLink(Activity activity, Uri uri) {
        // For mivorio:Html93091/page2.html this is "Html93091/page2.html"; slash is 9, the class
        // is this package plus ".Html93091", and the page extra is "/page2.html", keeping its
        // leading slash.
        String target = uri.getSchemeSpecificPart();
        int slash = target.indexOf('/');
        // The screen must be in this class's own package, since its name is joined to that package
        // name.
        Intent intent = new Intent().setClassName(activity,
                IntentUtils.class.getPackage().getName() + "." + (slash < 0 ? target : target.substring(0, slash)));
        if (slash >= 0) {
            intent.putExtra("com.mivorio.elninoluigi.lagu.sholawat.terbaru.online.NAVIGATION_PAGE", target.substring(slash));
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent to write a message to the number of an sms: or smsto: link.
     */
    public static Intent createSmsIntent(Uri uri, String scheme) {
        // The link's uri is the intent data unchanged, and ACTION_SENDTO lets a messaging app open
        // on it.
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /**
     * Opens the URL in the app that views it. Throws ActivityNotFoundException when there is none.
     */
    public static void openUrl(Context context, String url) {
        // FLAG_ACTIVITY_NEW_TASK lets a Context that is not an Activity, such as a service, start
        // the viewer.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
