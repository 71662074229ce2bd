/*
 * Keeps one self-reposting Runnable on a Handler bound to the main looper. start clears any
 * pending tick and posts it for an immediate first run, each run schedules the next, and stop
 * removes the pending one.
 */
package com.briritra.hazemsadeer;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop(), e.g. to make a
 * view blink. Starting again restarts the ticks instead of adding a second chain.
 */
public final class BlinkController {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public BlinkController(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // The tick reposts itself after the action has run, so the half second is counted
                // from the end of one run to the start of the next.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
