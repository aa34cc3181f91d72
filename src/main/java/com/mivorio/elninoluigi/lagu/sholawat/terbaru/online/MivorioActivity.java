/*
 * Gives the app's screens a shared setup: onCreate sets the subclass's layout, installs the
 * toolbar with an Up arrow when isParentReachable() allows, then posts onDelayedAdLoad() to run
 * later. Home leads to the parent class that ParentChecker resolves from
 * getParentClassNamesArray(), reusing an open instance of it.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the screen's layout, makes its toolbar the action bar and takes
 * Home/Up back to the parent screen named in {@link #getParentClassNamesArray()}.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Tells whether a screen's parent (the first class named in its parent array) can be opened.
     */
    public static class ParentChecker {

        public boolean check(Activity activity, String style) {
            return parentClass(activity) != null;
        }

        /**
         * Requires a MivorioActivity. Returns null when there are no names, when the first name is
         * not a loadable class, or when it names the activity's own class, so a screen never
         * counts as its own parent.
         */
        static Class<?> parentClass(Activity activity) {
            String[] names = ((MivorioActivity) activity).getParentClassNamesArray();
            if (names == null || names.length == 0) {
                return null;
            }
            try {
                Class<?> parent = Class.forName(names[0]);
                return parent == activity.getClass() ? null : parent;
            }
            catch (ClassNotFoundException e) {
                return null;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before the toolbar lookup below, since findViewById() only finds views of
        // content already set.
        setContentView();

        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar ab = getSupportActionBar();
                if (ab != null && isParentReachable()) {
                    ab.setDisplayHomeAsUpEnabled(true);
                }
            }
        }

        // The post runs after the current main-thread message, so after onCreate returns; the
        // isFinishing() check skips it for a screen that finish() closed meanwhile.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(resId);
        }
        else {
            setTitle(resId);
        }
    }

    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflateOwnMenu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, ParentChecker.parentClass(this));
            // CLEAR_TOP with SINGLE_TOP reuses a parent already in the back stack, closing the
            // screens above it and handing it the intent instead of making a new one; finish()
            // then closes this screen.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Called once the screen is up; screens load their ad content here. */
    public void onDelayedAdLoad() {
    }

    /** Called with the toolbar's colours once they are known; -1 means none. */
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
    }

    protected abstract void setContentView();

    /**
     * The first entry is passed to Class.forName(), so it must be a fully qualified class name.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Gates both the Up arrow in onCreate and the Home handling in onOptionsItemSelected.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();
}
