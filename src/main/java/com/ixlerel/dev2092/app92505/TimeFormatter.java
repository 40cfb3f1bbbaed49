package com.ixlerel.dev2092.app92505;

import java.util.Locale;

// Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from an hour on.
public final class TimeFormatter {

    private TimeFormatter() {
    }

    public static String format(final int milliseconds) {
        final int totalSeconds = milliseconds / 1000;
        final int hours = totalSeconds / 3600;
        final int minutes = (totalSeconds / 60) % 60;
        final int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
