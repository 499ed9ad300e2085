/*
 * Repeats an action on the main looper: each run of blinkRunnable calls the action and then
 * reposts itself after interval milliseconds, but only while running is true, so clearing running
 * ends the loop after the current run.
 */
package com.elroto.love.blackpink;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again on the main thread, every interval milliseconds, while running is
 * set. The owner posts blinkRunnable to start it and removes it to stop it.
 */
final class Blinker {
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile so that a change made on another thread is seen at the next repost; it must be true
     * before blinkRunnable is posted, or the action runs only once.
     */
    volatile boolean running;
    long interval = 500L;
    final Runnable blinkRunnable;

    Blinker(final Runnable action) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    // interval is read at each repost, so a new value takes effect from the next
                    // tick on.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
