/*
 * Supplies increasing request codes that are shared across the whole process.
 */
package com.prisatec.onepieceringtonesfree;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code for each PendingIntent, so none replaces another.
 */
final class RequestCodes
{
    /**
     * Starts at 100, so the first call returns 101; incrementAndGet keeps codes distinct when
     * threads ask at the same time.
     */
    private static final AtomicInteger last = new AtomicInteger(100);

    private RequestCodes() { }

    static int next()
    {
        return last.incrementAndGet();
    }
}
