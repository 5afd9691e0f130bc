/*
 * Turns a millisecond count into a minutes:seconds label.
 */
package com.prisatec.onepieceringtonesfree;

/**
 * Formats a time in milliseconds as minutes:seconds, e.g. 65000 gives 1:05.
 */
final class TimeFormat
{
    private TimeFormat() { }

    static String format(int millis)
    {
        // Negative input counts as 0 and partial seconds are dropped, so 59999 gives 0:59. Minutes
        // are not wrapped into hours, so 3600000 gives 60:00.
        int seconds = Math.max(millis, 0) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
