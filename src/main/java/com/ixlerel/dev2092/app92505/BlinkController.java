package com.ixlerel.dev2092.app92505;

import android.os.Handler;
import android.os.Looper;

// Runs an action every half second on the main thread while started (the screens blink the current time with it).
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable action;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            action.run();
            if (started) {
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        }
    };
    private boolean started;

    public BlinkController(final Runnable action) {
        this.action = action;
    }

    public void start() {
        if (started) return;
        started = true;
        handler.post(tick);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(tick);
    }
}
