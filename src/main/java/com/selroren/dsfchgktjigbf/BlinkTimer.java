package com.selroren.dsfchgktjigbf;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period until stop(). The screens flip the time
 * label's visibility in the tick, so the label blinks while the player is paused.
 */
public class BlinkTimer {
    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop reposts itself after each tick, so the period runs from the end of one tick
            // to the start of the next.
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    public BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    /**
     * A second start while running keeps the one loop already scheduled.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one period after start, not at once.
            handler.postDelayed(loop, PERIOD_MS);
        }
    }

    public void stop() {
        running = false;
        // This drops the pending post, and a later start schedules a fresh loop.
        handler.removeCallbacks(loop);
    }
}
