/*
 * Repeats the given tick on the main looper every 500 ms between start and stop by having one
 * Runnable repost itself after each run. start posts that Runnable once, and stop clears the flag
 * and removes the pending post, so a later start begins a fresh cycle.
 */
package com.miritix.bobmarley;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the UI thread every half second from start until stop. Starting it again while
 * it runs changes nothing.
 */
final class Blinker {
    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    Blinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once.
            handler.postDelayed(loop, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
