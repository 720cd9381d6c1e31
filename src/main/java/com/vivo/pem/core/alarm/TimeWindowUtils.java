/*
 * Decides whether a timestamp falls inside a weekly repeating window, given by a start and end
 * hour:minute and the Calendar weekdays (1 = Sunday to 7 = Saturday) on which the window begins.
 * The window is built on the timestamp's own date and pushed past midnight when its end is not
 * after its start. It is then tested as starting the day before and as starting the same day, so
 * an overnight window also matches its early-morning tail. One Calendar in the default time zone
 * is reset and reused by every helper.
 */
package com.vivo.pem.core.alarm;

import java.util.Calendar;

public final class TimeWindowUtils {

    public static class WeekSchedule
    {
        public int startHour = 0;
        public int startMinute = 0;
        /**
         * A null or empty array makes isInSchedule return false at once.
         */
        public int[] days;
        public int endHour = 0;
        public int endMinute = 0;
    }

    public static boolean isInSchedule(long timestamp, WeekSchedule schedule) {
        
        Calendar calendar = Calendar.getInstance();
        if (schedule == null || schedule.days == null ||
            schedule.days.length == 0) {
            return false;
        }
        // get start time
        long startTime = atTimeOfDay(timestamp, schedule.startHour, 
            schedule.startMinute, calendar);
        // get end time
        long endTime = atTimeOfDay(timestamp, schedule.endHour, 
            schedule.endMinute, calendar);
        // check if end time is before start time, then it crosses to the next day
        if (endTime <= startTime) {
            // Example: 22:00-06:00 on a Monday becomes Monday 22:00 to Tuesday 06:00; equal start
            // and end give a full 24-hour window.
            endTime = addDays(endTime, 1, calendar);
        }
        // check previous day and current day
        if (isWithinWindow(-1, timestamp, startTime, endTime, 
            schedule.days, calendar)) {
            return true;
        }
        return isWithinWindow(0, timestamp, startTime, 
            endTime, schedule.days, calendar);

    }

    /**
     * Moves both bounds by dayOffset days, checks the timestamp against the half-open range
     * [start, end), and requires the weekday dayOffset days from the timestamp's own weekday to be
     * allowed.
     */
    private static boolean isWithinWindow(int dayOffset, long timestamp, long startTime, long endTime, int[] allowedDays, Calendar calendar) {
        int dayOfWeek = getDayOfWeek(timestamp, calendar);
        long shiftedDayOfWeek = dayOfWeek - 1;

        // Maps 1-7 to 0-6, adds the offset, and wraps twice so negative values stay in range:
        // Sunday (1) with offset -1 gives -1 % 7 = -1, then (-1 + 7) % 7 = 6, plus 1 = 7, which is
        // Saturday.
        shiftedDayOfWeek += dayOffset % 7;
        shiftedDayOfWeek %= 7;
        shiftedDayOfWeek += 7;
        shiftedDayOfWeek %= 7;

        shiftedDayOfWeek += 1;

        // Calendar.add moves by calendar days, so the wall-clock time is kept even across days of
        // unusual length.
        startTime = addDays(startTime, dayOffset, calendar);
        endTime = addDays(endTime, dayOffset, calendar);
        return containsDay(allowedDays, (int) shiftedDayOfWeek) && 
                timestamp >= startTime && 
                timestamp < endTime;
    }

    /**
     * Returns the timestamp's own date in the default zone at hour:minute:00.000.
     */
    private static long atTimeOfDay(long timestamp, int hour, int minute, Calendar calendar) {
        
        calendar.setTimeInMillis(timestamp);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /*
        @return: Calendar day of week, 1 = SUN ... 7 = SAT
     */
    private static int getDayOfWeek(long timestamp, Calendar calendar) {
        calendar.setTimeInMillis(timestamp);
        int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
        return dayOfWeek ;
    }


    private static long addDays(long timestamp, int daysToAdd, Calendar calendar) {
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.DAY_OF_MONTH, daysToAdd);
        
        long modifiedTimestamp = calendar.getTimeInMillis();
        return modifiedTimestamp;
    }

    private static boolean containsDay(int[] days, int expectedDay) {
        if (days == null) {
            return false;
        }
        for (int day : days) {
            if (expectedDay == day) {
                return true;
            }
        }
        return false;
    }

}
