/*
 * Repeats a caller's Runnable on the main looper every 500 ms: start schedules the first tick 500
 * ms later, not at once, and each tick re-posts the loop until stop removes it.
 */
package com.dev.app.walid.alshami;

import android.os.Handler;
import android.os.Looper;

/** Runs a tick on the main looper every 500 ms between start and stop. */
public class BlinkTimer
{
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private final Runnable loop = new Runnable()
    {
        @Override
        public void run()
        {
            tick.run();
            handler.postDelayed(this, INTERVAL);
        }
    };

    public BlinkTimer(Runnable tick)
    {
        this.tick = tick;
    }

    public void start()
    {
        // Stopping first means a second start keeps a single chain of ticks.
        stop();
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop()
    {
        handler.removeCallbacks(loop);
    }
}
