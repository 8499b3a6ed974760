package com.jalvomex.nadadering.pubgoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread at a fixed period between start() and stop(). Both may be called
 * any number of times.
 */
final class BlinkTimer {

    private static final long PERIOD_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable repeat = new Runnable() {
        @Override
        public void run() {
            tick.run();
            handler.postDelayed(this, PERIOD_MS);
        }
    };

    BlinkTimer(Runnable tick) {
        this.tick = tick;
    }

    void start() {
        handler.removeCallbacks(repeat);
        handler.postDelayed(repeat, PERIOD_MS);
    }

    void stop() {
        handler.removeCallbacks(repeat);
    }
}
