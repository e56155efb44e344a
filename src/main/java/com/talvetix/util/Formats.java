package com.talvetix.util;

import java.util.Locale;

/**
 * Display formats shared by the players.
 */
public class Formats {

    /**
     * Formats a time in milliseconds as "m:ss", or "h:mm:ss" from one hour on; e.g. 83000 gives
     * "1:23" and 3723000 gives "1:02:03".
     */
    public static String formatTime(long millis) {
        // Truncates to whole seconds, so 1999 gives "0:01". Hours do not wrap at a day: 90000000
        // gives "25:00:00".
        long totalSeconds = millis / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
