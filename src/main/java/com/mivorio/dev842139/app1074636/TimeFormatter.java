/*
 * Turns milliseconds into H:MM:SS or M:SS text, clamping negative values to 0:00.
 */
package com.mivorio.dev842139.app1074636;

import java.util.Locale;

/**
 * Formats a playback time: 75000 ms is "1:15", 3725000 ms is "1:02:05".
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    static String format(int millis) {
        // Integer division truncates, so 1999 ms counts as 1 second.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
