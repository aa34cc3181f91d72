/*
 * Starts MivorioMainActivity, checks that its screen list exists and picks the about menu item. It
 * then builds MivorioAboutActivity from the very intent that was started, and checks the version
 * line and that the action bar title contains app_name.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MivorioMainActivityTest {

    @Test
    public void startsOnTheRootScreenAndAboutShowsTheVersion() {
        MivorioMainActivity main = Robolectric.setupActivity(MivorioMainActivity.class);
        assertNotNull(main.findViewById(R.id.screens));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.about));
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(MivorioAboutActivity.class.getName(), started.getComponent().getClassName());

        ActivityController<MivorioAboutActivity> about = Robolectric.buildActivity(MivorioAboutActivity.class, started).setup();
        TextView version = about.get().findViewById(R.id.app_version);
        // The expected text is a literal, so it has to change whenever the version text the about
        // screen shows changes.
        assertEquals("Version 1.0", version.getText().toString());
        assertTrue(about.get().getSupportActionBar().getTitle().toString().contains(about.get().getString(R.string.app_name)));
    }
}
