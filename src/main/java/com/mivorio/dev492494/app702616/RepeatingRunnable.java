/*
 * Repeats a task on the main looper. start() posts this runnable, and each run() executes the task
 * and then reposts itself half a second later, until stop() clears the flag and the pending post.
 */
package com.mivorio.dev492494.app702616;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
public class RepeatingRunnable implements Runnable {
    static final long INTERVAL_MILLIS = 500L;

    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean running;

    public RepeatingRunnable(Runnable task) {
        this.task = task;
    }

    public void start() {
        // The flag guard keeps a second start() from posting a parallel chain, which would double
        // the rate.
        if (!running) {
            running = true;
            handler.post(this);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        if (running) {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    }
}
