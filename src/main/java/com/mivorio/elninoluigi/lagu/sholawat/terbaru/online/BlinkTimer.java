/*
 * Repeats a Runnable on the main looper through a self-reposting tick that start() posts once and
 * stop() removes.
 */
package com.mivorio.elninoluigi.lagu.sholawat.terbaru.online;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second from start() until stop().
 */
public class BlinkTimer {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable runnable;
    private boolean running;

    /**
     * Runs the task before queueing itself again, so the first run follows start() at once and
     * each later run comes 500 ms after the previous one ends.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            runnable.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable runnable) {
        this.runnable = runnable;
    }

    /**
     * Does nothing while already running, so that several callers never schedule it twice.
     */
    public void start() {
        if (running)
            return;
        running = true;
        handler.post(tick);
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
