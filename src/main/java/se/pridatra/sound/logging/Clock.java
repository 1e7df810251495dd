package se.pridatra.sound.logging;

/** The app's clock. */
public final class Clock {
    public CalendarDate now() {
        return new CalendarDate(System.currentTimeMillis());
    }

    public CalendarDate fromMillis(long millis) {
        return new CalendarDate(millis);
    }
}
