package com.dev.app.walid.alshami;

import java.util.Locale;

/** Formats a time in ms as m:ss, or h:mm:ss from one hour up. */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int ms)
    {
        int seconds = Math.max(ms, 0) / 1000;
        int hours = seconds / 3600;
        int minutes = seconds / 60 % 60;
        return hours > 0
            ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
            : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }
}
