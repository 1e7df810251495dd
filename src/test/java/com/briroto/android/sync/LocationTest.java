/*
 * Tests two location parts on the Robolectric main looper. The first is FakeLocationProvider,
 * which sends a reading each second only while started. The second is PointTracker, which takes
 * subscribed points and location readings, marks points ready, and hands them to done listeners
 * once checkReady finds their deadline or hold time has passed, or once the quality worsens.
 */
package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroto.android.core.Location;
import com.briroto.android.core.PointListener;
import com.briroto.android.core.Subscriber;
import com.briroto.android.hal.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationTest
{
    @Test
    public void fakeProviderSendsAFixEverySecondWhileStarted()
    {
        List<Location> fixes = new ArrayList<Location>();
        FakeLocationProvider provider = new FakeLocationProvider(Platform.createScheduler());
        provider.setListener(fixes::add);
        provider.start();
        // Nothing arrives in the first 999 ms; by 3000 ms in all, three readings have come, at
        // about 1, 2 and 3 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
        assertEquals(0, fixes.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        assertEquals(3, fixes.size());
        provider.stop();
        assertFalse(provider.isStarted());
        // Once stopped, five more seconds bring no further readings.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));
        assertEquals(3, fixes.size());

        Location fix = fixes.get(2);
        // The third reading's latitude must be within 0.0011 of 47.620635, with fixed speed 10 and
        // accuracy 3.
        assertEquals(47.620635, fix.getLatitude(), 0.0011);
        assertTrue(fix.getLongitude() >= -122.349254);
        assertEquals(10.0f, fix.getSpeed(), 0.0f);
        assertEquals(3.0f, fix.getAccuracy(), 0.0f);
        assertTrue(fix.getTime() >= fixes.get(0).getTime());
    }

    /**
     * Filled by the done listener; JUnit makes a new instance for each test, so every test starts
     * with an empty list.
     */
    private final List<Subscriber> ready = new ArrayList<Subscriber>();
    private final PointListener collect = ready::add;

    /** A fix metres north of the point at 47.6, -122.3, 5 m accurate. */
    private static LocationFix fixNorthBy(double metres)
    {
        // One degree of latitude is taken as 111195 m, so metres divided by that figure gives the
        // northward shift in degrees.
        return new LocationFix(Platform.getTime(), 47.6 + metres / 111195.0, -122.3, Float.NaN, Float.NaN, Float.NaN, 5.0f, Float.NaN);
    }

    @Test
    public void closePointIsReadyAtOnceButWaitsForItsDeadline()
    {
        PointTracker tracker = new PointTracker(Platform.createScheduler());
        tracker.addDoneListener(collect);
        TrackedPoint point = new TrackedPoint(47.6, -122.3);
        long start = Platform.getTime();
        tracker.addSubscriber(point);
        tracker.addChangeListener(fixNorthBy(0));
        // A reading at the point itself marks it ready at once, as soon as it arrives.
        assertTrue(point.ready);
        // Score 5 gives a deadline of 4 s plus 20 s.
        assertFalse(tracker.checkReady(start + 23000L));
        // When checkReady passes, the point goes to the done listener and leaves the tracker's
        // items.
        assertTrue(tracker.checkReady(start + 25000L));
        assertEquals(1, ready.size());
        assertSame(point, ready.get(0));
        assertEquals(0, tracker.getItems().length());
    }

    @Test
    public void farPointMustHoldItsQualityThenGoesWhenItWorsens()
    {
        PointTracker tracker = new PointTracker(Platform.createScheduler());
        tracker.addDoneListener(collect);
        TrackedPoint point = new TrackedPoint(47.6, -122.3);
        long start = Platform.getTime();
        // Here the reading arrives before the subscriber, the reverse of the test above.
        tracker.addChangeListener(fixNorthBy(500));
        tracker.addSubscriber(point);
        // About 505: quality level 3, which must hold for 171,428 ms.
        assertFalse(tracker.checkReady(start + 171000L));
        assertFalse(point.ready);
        // At 172 s, past the hold time, the point turns ready, but checkReady still returns false.
        assertFalse(tracker.checkReady(start + 172000L));
        assertTrue(point.ready);
        // A reading 1100 m north worsens the quality, so the ready point is flushed to the done
        // listener without another checkReady.
        tracker.addChangeListener(fixNorthBy(1100));
        assertEquals(1, ready.size());
        assertTrue(point.flushed);
    }
}
