/*
 * Runs a task on the main thread every 500 ms until stopped. The handler is bound to the main
 * looper, so the task runs on the UI thread whichever thread calls start or stop. A single pending
 * tick carries the whole chain.
 */
package com.miritix.dipdoundoun;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second until stopped (the screens blink the current
 * time with it while playback is paused).
 */
public class BlinkTimer {

    static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    /**
     * Posts itself again only after the task returns, so each run comes 500 ms after the previous
     * one ends, not on a fixed grid.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /** Starts the blinking, or restarts it if it runs already. */
    public void start() {
        // Removing the pending tick first keeps a single chain, so two starts never run the task
        // twice per interval. The first run comes one interval after start, not at once.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
