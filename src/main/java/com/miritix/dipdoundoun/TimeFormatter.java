/*
 * Turns a count of seconds into the text shown beside the music controls.
 */
package com.miritix.dipdoundoun;

import java.util.Locale;

/**
 * Formats playback times for the music controls.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Seconds as "m:ss", e.g. 75 gives "1:15"; a negative time gives "0:00". */
    public static String format(int seconds) {
        if (seconds < 0) {
            seconds = 0;
        }
        // Minutes are not wrapped into hours, so 3725 gives "62:05"; Locale.US keeps the digits
        // ASCII.
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
