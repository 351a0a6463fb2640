package com.mivorio.dev492494.app702616;

import java.util.Locale;

/**
 * Formats a track position: "m:ss", or "h:mm:ss" from an hour on. Negative times read "0:00".
 */
public class TimeFormatter {
    public static String format(int ms) {
        // Fractions of a second are dropped, so 3,725,999 ms gives 3725 s, shown as "1:02:05".
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
                ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
