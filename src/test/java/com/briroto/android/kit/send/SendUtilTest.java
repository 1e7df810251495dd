/*
 * Checks SendUtil's text formatting and its height animation under Robolectric. Duration texts
 * round up to whole units. Day-and-time texts are measured from the time that a TicketSource
 * proxy, set on AppContext, reports. animateHeightChange is driven on a view inside a FrameLayout
 * whose width has been fixed by measuring.
 */
package com.briroto.android.kit.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketSource;

import java.lang.reflect.Proxy;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SendUtilTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a dynamic proxy of an interface: the named method returns value, other int methods
     * return 0, and everything else returns null, which is enough for the calls these tests make.
     */
    private static <T> T proxy(Class<T> type, String method, Object value)
    {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type },
            (p, m, a) -> method.equals(m.getName()) ? value : (int.class == m.getReturnType()) ? (Object)0 : null));
    }

    @Test
    public void durationTextsRoundUpToWholeUnits()
    {
        assertEquals("0 seconds", SendUtil.formatDurationText(0));
        assertEquals("1 second", SendUtil.formatDurationText(1));
        // 59999 ms is just under a minute yet reads "60 seconds", so seconds round up; likewise
        // 61000 ms gives 2 minutes and 86400001 ms gives 2 days.
        assertEquals("60 seconds", SendUtil.formatDurationText(59999));
        assertEquals("2 minutes", SendUtil.formatDurationText(61000));
        assertEquals("4 hours", SendUtil.formatDurationText(4 * 3600000L));
        assertEquals("2 days", SendUtil.formatDurationText(86400001L));
        // 5 min 59 s shows as 0:05, hours and minutes with the seconds dropped; under a minute,
        // 59000 ms gives the --:-- placeholder.
        assertEquals("0:05", SendUtil.formatElapsed(5 * 60000L + 59000, 0).getText().toString().replaceFirst("^00", "0"));
        assertEquals("--:--", SendUtil.formatElapsed(59000, 0).getText().toString());
    }

    @Test
    public void expiryTextsCountDaysOnTheServiceClock()
    {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        long now = 1_700_000_000_000L;   // 2023-11-14 22:13 UTC, a Tuesday
        AppContext.getInstance(app).setBriroto(proxy(TicketSource.class, "getTime", now));
        String time = DateFormat.getTimeFormat(app).format(new Date(now + 7200000L));
        // Two hours after 22:13 UTC crosses midnight, so the label is Tomorrow rather than Today.
        assertEquals("Tomorrow - " + time, SendUtil.formatDayAndTime(app, now + 7200000L, 0));
        assertTrue(SendUtil.formatDayAndTime(app, now - 60000L, 0).startsWith("Today - "));
        assertTrue(SendUtil.formatDayAndTime(app, now + 3 * 86400000L, 0).startsWith("Friday - "));

        Ticket ticket = proxy(Ticket.class, "getExpireTime", now + 90000L);
        assertEquals(90000L, SendUtil.getTicketTimeLeft(ticket, 0));
        // The second argument acts as the current time, and the result is clamped at 0 once expiry
        // has passed; with 0 it uses the service clock instead, giving 90000.
        assertEquals(0L, SendUtil.getTicketTimeLeft(ticket, now + 100000L));
        TimeZone.setDefault(zone);
    }

    @Test
    public void anExpandingViewGrowsToItsHeightAtItsParentsWidth()
    {
        FrameLayout parent = new FrameLayout(app);
        // Like wrapping text: the narrower the view, the taller it is.
        View view = new View(app) {
            @Override
            protected void onMeasure(int width, int height)
            {
                int w = View.MeasureSpec.getSize(width);
                setMeasuredDimension(w, (View.MeasureSpec.UNSPECIFIED == View.MeasureSpec.getMode(height)) ? 6000 / w : 0);
            }
        };
        parent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        // The parent width is fixed at 60, so the view measures 6000 / 60 = 100 tall when its
        // height is unspecified.
        parent.measure(View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY), 0);

        SendUtil.animateHeightChange(view, false, 100);
        // Collapsing sets the height to 0, and expanding sets it to the 100 measured at the
        // parent's width.
        assertEquals(0, view.getLayoutParams().height);
        SendUtil.animateHeightChange(view, true, 100);
        assertEquals(100, view.getLayoutParams().height);
    }
}
