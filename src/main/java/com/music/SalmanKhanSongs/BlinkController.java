package com.music.SalmanKhanSongs;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main thread every half second until stopped (the screens' blinking time label). */
public class BlinkController {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        public void run() {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
