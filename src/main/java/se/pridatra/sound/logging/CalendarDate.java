package se.pridatra.sound.logging;

import java.util.Calendar;

/** A point in time, read in the local time zone. */
public final class CalendarDate {
    private final Calendar calendar = Calendar.getInstance();

    public CalendarDate(long millis) {
        calendar.setTimeInMillis(millis);
    }

    public long getMillis() {
        return calendar.getTimeInMillis();
    }

    public long getTimeMillis() {
        return getMillis();
    }

    public int year() {
        return calendar.get(Calendar.YEAR);
    }

    /** The month, 0 for January. */
    public int month() {
        return calendar.get(Calendar.MONTH);
    }

    public int dayOfMonth() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    /** The weekday, 1 for Sunday to 7 for Saturday. */
    public int dayOfWeek() {
        return calendar.get(Calendar.DAY_OF_WEEK);
    }

    public int hour24() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getHour() {
        return hour24();
    }

    /** The hour on a 12-hour clock, 0 to 11. */
    public int hour12() {
        return calendar.get(Calendar.HOUR);
    }

    public boolean isPm() {
        return calendar.get(Calendar.AM_PM) == Calendar.PM;
    }

    public int minute() {
        return calendar.get(Calendar.MINUTE);
    }

    public int getMinute() {
        return minute();
    }

    public int getSecond() {
        return calendar.get(Calendar.SECOND);
    }
}
