/*
 * Runs a subclass's onTimer callback repeatedly on the Android Handler created with the timer.
 * startDelayed cancels any pending callback, stores the interval and posts one run after the
 * delay. Each run calls onTimer, then reposts itself only while the interval is positive.
 * stopTimer removes pending runs and zeroes the interval.
 */
package com.zalnolio.olympiatracking;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

/**
 * Simple implementation for a presentation-thread timer
 */
public abstract class SimpleTimer {
    private final String name = null;
    /**
     * The no-argument Handler binds to the constructing thread's Looper, so onTimer runs on that
     * thread.
     */
    private final Handler handler;
    private long intervalMS;

    // display units for intervalMS
    public static final int MSEC = 1;
    public static final int SECOND = 1000;
    public static final int MINUTE = 60 * SECOND;
    public static final int HOUR = 60 * MINUTE;
    public static final int DAY = 24 * HOUR;
    /**
     * 604,800,000 ms, which still fits in an int.
     */
    public static final int WEEK = 7 * DAY;

    public SimpleTimer() {
        intervalMS = 0;
        handler = new Handler();
    }

    public abstract void onTimer();

    private final Runnable runnableCode = new Runnable() {

        @Override
        public void run() {
            onTimer();

            // keep the timer going
            if(isRunning()) handler.postDelayed(runnableCode, intervalMS);
        }
    };

    public void startDelayed(int intervalMS, int delayMS) {
        // clear any pending timer events
        stopTimer();

        if(!TextUtils.isEmpty(name)) Log.d("TIMER", name + ": Starting timer with interval " + intervalMS + " " + this.toString());
        // trigger later
        this.intervalMS = intervalMS;
        // An interval of zero fires once: startDelayed(0, 500) runs onTimer after 500 ms, then
        // stops.
        handler.postDelayed(runnableCode, delayMS);
    }

    public void startTimer(int intervalMS) {
        startDelayed(intervalMS, 0);
    }

    public void stopTimer() {
        // A pending zero-interval callback is removed too, before the early return.
        handler.removeCallbacks(runnableCode);
        if(intervalMS <= 0) return;
        if(!TextUtils.isEmpty(name)) Log.d("TIMER", name + ": Stopped timer with interval " + intervalMS + " " + this.toString());

        intervalMS = 0;
    }

    public boolean isRunning() { return intervalMS > 0; }
}
