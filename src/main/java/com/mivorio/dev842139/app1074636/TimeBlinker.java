/*
 * Keeps reposting one Runnable on a main-looper Handler. start schedules it once, and each run
 * calls the tick and then schedules the next run.
 */
package com.mivorio.dev842139.app1074636;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second from start until stop.
 */
final class TimeBlinker {

    private static final long PERIOD_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MILLIS);
        }
    };

    TimeBlinker(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        // The running flag keeps a repeated start from scheduling a second loop. The first tick
        // comes only after one period.
        if (!running) {
            running = true;
            handler.postDelayed(loop, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        // Removes any pending run of the loop.
        handler.removeCallbacks(loop);
    }
}
