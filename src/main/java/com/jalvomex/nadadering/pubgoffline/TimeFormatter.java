package com.jalvomex.nadadering.pubgoffline;

/**
 * Formats a position or duration for the time labels.
 */
final class TimeFormatter {

    private TimeFormatter() {
    }

    /** Milliseconds as m:ss, or h:mm:ss from an hour; negative values as 0:00. */
    static String format(int millis) {
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        StringBuilder text = new StringBuilder();
        if (hours > 0) {
            text.append(hours).append(minutes < 10 ? ":0" : ":");
        }
        text.append(minutes).append(seconds % 60 < 10 ? ":0" : ":").append(seconds % 60);
        return text.toString();
    }
}
