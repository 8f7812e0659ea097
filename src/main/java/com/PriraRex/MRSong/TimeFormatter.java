/*
 * Formats durations for display using a fixed US locale, so the digits are always ASCII.
 */
package com.PriraRex.MRSong;

import java.util.Locale;

/**
 * Formats a time in milliseconds as minutes and seconds, with hours in front when there are any:
 * 0 gives "0:00", 65,000 gives "1:05" and 3,665,000 gives "1:01:05". Negative times give "0:00".
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(int millis) {
        // The division truncates, so 1,999 ms shows "0:01". Hours do not wrap, so 90,000,000 ms
        // gives "25:00:00".
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = (seconds / 60) % 60;
        seconds %= 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
