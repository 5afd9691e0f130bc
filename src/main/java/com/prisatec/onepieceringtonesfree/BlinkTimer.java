/*
 * Drives a repeating action through a Handler bound to the constructing thread's looper; the owner
 * sets running and posts task to begin.
 */
package com.prisatec.onepieceringtonesfree;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running is set. The task reposts itself, so the
 * action repeats until the owner removes the task and clears running.
 */
final class BlinkTimer
{
    final Handler handler = new Handler();
    final long intervalMillis = 500;
    boolean running;
    final Runnable task;

    BlinkTimer(final Runnable action)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                // Clearing running alone stops the cycle at its next tick, before the action runs
                // or reposts.
                if (!running) return;
                action.run();
                handler.postDelayed(this, intervalMillis);
            }
        };
    }
}
