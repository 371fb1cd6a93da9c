package com.selroren.dsfchgktjigbf;

import java.util.Locale;

/**
 * Formats a track time given in milliseconds as "m:ss".
 */
public class TimeFormatter {
    public static String format(int millis) {
        // Example: 65,432 ms gives 65 s, shown as "1:05". Minutes do not wrap, so an hour is
        // "60:00".
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
