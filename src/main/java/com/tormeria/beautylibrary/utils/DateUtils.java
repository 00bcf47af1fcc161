package com.tormeria.beautylibrary.utils;

import java.util.Calendar;

public class DateUtils {

    /**
     * Whole calendar days (local time) from the day of {@code from} to the day of {@code to}.
     */
    public static int getDayOffset(long from, long to) {
        // Rounding absorbs 23- or 25-hour days around clock changes (23/24 rounds to 1). The
        // result is negative when to falls on an earlier day.
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / 86400000d);
    }

    /**
     * Midnight in the default time zone of Calendar.getInstance.
     */
    private static long startOfDay(long time) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(time);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
