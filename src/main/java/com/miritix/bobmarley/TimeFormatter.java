/*
 * Clamps negative input to zero and keeps minutes unbounded, so 3725000 ms gives 62:05 rather than
 * an hour field.
 */
package com.miritix.bobmarley;

/**
 * Formats a playback position or duration in milliseconds as m:ss, for example 75000 as "1:15".
 */
final class TimeFormatter {
    private TimeFormatter() {
    }

    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(java.util.Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
