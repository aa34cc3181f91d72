package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.Application;

/**
 * Stand-in for the AirBop push-messaging client's application class, which no registry serves.
 * The app uses none of its members, so it is a plain Application.
 */
public class AirBopApplication extends Application {
}
