/*
 * Pins TextUtil's output for distances, speeds, durations, elapsed times, clock times and dates,
 * and its lookup of compass points, error messages and missing text entries. Units and clock style
 * come from the shared AppSettings. setUp takes them from a freshly initialized AppContext, and
 * tearDown puts back metric units and a 24-hour clock so later tests see the defaults.
 */
package se.pridatra.map;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.logging.CalendarDate;

@RunWith(RobolectricTestRunner.class)
public class TextUtilTest {
    private AppSettings settings;

    @Before
    public void setUp() throws Exception {
        settings = AppContext.initialize(RuntimeEnvironment.getApplication()).settings;
    }

    @After
    public void tearDown() {
        settings.setImperialUnits(false);
        settings.set12hClock(false);
    }

    @Test
    public void formatsMetricDistances() {
        // 999.9 m shows as "999 m", cut rather than rounded up; 1250 m shows as "1.2 km" here,
        // while formatDistanceRounded turns the same distance into "1.3 km".
        assertEquals("999 m", TextUtil.formatDistance(999.9f, false));
        assertEquals("1.2 km", TextUtil.formatDistance(1250, false));
        assertEquals("12km", TextUtil.formatDistanceFull(12600, false, false, false));
        assertEquals("1.3 km", TextUtil.formatDistanceRounded(1250));
        // 960 m gives "1.0 km" and 451 m gives "500 m", while 149 m gives "150 m" and 7 m gives "0
        // m", so the step size depends on the distance.
        assertEquals("1.0 km", TextUtil.formatDistanceRounded(960));
        assertEquals("500 m", TextUtil.formatDistanceRounded(451));
        assertEquals("150 m", TextUtil.formatDistanceRounded(149));
        assertEquals("0 m", TextUtil.formatDistanceRounded(7));
        assertEquals("13 km", TextUtil.formatDistanceShort(12600, false, false));
        // 1852 m, one nautical mile, shows as "1.0 nm" when the second flag is true.
        assertEquals("1.0 nm", TextUtil.formatDistanceFull(1852, true, false, true));
        // 48 rounds to "50 km/h".
        assertEquals("50 km/h", TextUtil.formatSpeedRounded(48, true));
    }

    @Test
    public void formatsImperialDistances() {
        settings.setImperialUnits(true);
        // 100 m is about 109.4 yd, shown as "109 yd"; 3900 m is about 2.42 mi, shown as "2.4 mi".
        assertEquals("109 yd", TextUtil.formatDistance(100, false));
        assertEquals("2.4 mi", TextUtil.formatDistance(3900, false));
        assertEquals("100 yd", TextUtil.formatDistanceRounded(100));
        assertEquals("500 yd", TextUtil.formatDistanceRounded(420));
        assertEquals("12 mi", TextUtil.formatDistanceRounded(20000));
        // 50 shows as "31 mph", which fits 50 km/h divided by about 1.609.
        assertEquals("31 mph", TextUtil.formatSpeed(50, true));
    }

    @Test
    public void formatsDurations() {
        // 300 s gives "5 min"; 3725 s is 1 h 2 min 5 s, shown as "1:02" when the last argument is
        // 1 and as "1:02:05" when it is 0.
        assertEquals("5 min", TextUtil.formatDuration(300, false, 1));
        assertEquals("0:05:07", TextUtil.formatDuration(307, true, 0));
        assertEquals("1:02", TextUtil.formatDuration(3725, false, 1));
        assertEquals("1:02:05", TextUtil.formatDuration(3725, false, 0));
        assertEquals("5min", TextUtil.formatElapsed(300));
        // 7500 s is 2 h 5 min; 97200 s is 27 h, shown as "1d 3h".
        assertEquals("2h 5min", TextUtil.formatElapsed(7500));
        assertEquals("1d 3h", TextUtil.formatElapsed(97200));
    }

    private static CalendarDate date(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        // clear() zeroes every field, so seconds and milliseconds stay 0 and only the given fields
        // are set; the month uses Calendar's zero-based constants.
        c.clear();
        c.set(year, month, day, hour, minute);
        return new CalendarDate(c.getTimeInMillis());
    }

    @Test
    public void formatsTimesAndDates() {
        CalendarDate d = date(2024, Calendar.MARCH, 5, 14, 7);
        assertEquals("14:07", TextUtil.formatTime(d));
        assertEquals("2024-03-05 14:07", TextUtil.formatDate(d, true));
        assertEquals("Tuesday 5 March", TextUtil.formatDateLabel(d));
        settings.set12hClock(true);
        // On the 12-hour clock 14:07 becomes "02:07 pm", and 12:30 keeps hour 12 with "pm".
        assertEquals("02:07 pm", TextUtil.formatTime(d));
        assertEquals("12:30 pm", TextUtil.formatTime(date(2024, Calendar.MARCH, 5, 12, 30)));
    }

    @Test
    public void readsMessagesFromTheTextTable() {
        assertEquals("NE", TextUtil.compassDirection(45));
        // A negative bearing wraps round: -10 degrees gives "N".
        assertEquals("N", TextUtil.compassDirection(-10));
        assertEquals("Send an SMS to 72000 to activate the service.\n\nStandard SMS rates apply.",
                TextUtil.errorMessage((byte)68, null));
        assertEquals("Your subscription has expired.\n\nTo renew it, contact Customer service.",
                TextUtil.errorMessage((byte)61, null));
        // An id with no text entry comes back as "#" followed by the id.
        assertEquals("#9999", TextUtil.getText(9999));
    }
}
