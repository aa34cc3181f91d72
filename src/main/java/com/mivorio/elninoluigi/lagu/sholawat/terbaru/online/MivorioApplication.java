/*
 * Application class that installs MultiDex while attaching its base context. In onCreate it stores
 * the resources and application context in static fields, then initializes AdHelper.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.content.Context;
import android.content.res.Resources;
import android.support.multidex.MultiDex;

public class MivorioApplication extends AirBopApplication {

    private static Resources resources;
    private static Context context;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContext() {
        return context;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        // Runs after super.attachBaseContext and before onCreate.
        MultiDex.install(this);
    }

    @Override

    public void onCreate() {
        super.onCreate();

        resources = getResources();
        context = getApplicationContext();

        AdHelper.initialize();
    }
}
