/*
 * Runs its task on the main thread every 500 ms through a self-reposting Runnable. start always
 * resets the schedule, so the first run comes one interval after start.
 */
package com.PriraRex.MRSong;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its Runnable on the main thread every half second from start() until stop(). Starting a
 * running timer does not make it tick twice as often.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The next run is posted only after the task returns, so the interval is counted from
            // the end of each run.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        // A run already in progress still finishes, but it will not post another.
        handler.removeCallbacks(tick);
    }
}
