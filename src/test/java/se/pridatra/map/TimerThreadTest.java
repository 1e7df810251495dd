/*
 * Checks that TimerThread fires scheduled codes in order of delay, with equal delays in the order
 * they were scheduled. It also checks that cancel removes only the entry with the matching
 * listener and code. The listener can be called from the timer's own thread, so the fired list is
 * guarded by its own monitor, and each add wakes the waiters.
 */
package se.pridatra.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import se.pridatra.sound.net.ShopEventListener;

public class TimerThreadTest {
    private final List<Short> fired = new ArrayList<Short>();
    private final ShopEventListener listener = new ShopEventListener() {
        public void onEvent(short code, Object data) {
            synchronized (fired) {
                fired.add(code);
                fired.notifyAll();
            }
        }
    };

    /**
     * Waits at most 5 s, rechecking at least every 100 ms, and returns a copy of what has fired;
     * on timeout the copy may hold fewer than count codes.
     */
    private List<Short> awaitFired(int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        synchronized (fired) {
            while (fired.size() < count && System.currentTimeMillis() < end) {
                fired.wait(100);
            }
            return new ArrayList<Short>(fired);
        }
    }

    @Test
    public void firesEntriesInTimeOrderAndEqualTimesInScheduleOrder() throws Exception {
        TimerThread timer = new TimerThread();
        timer.schedule(300, (short)3, listener);
        timer.schedule(100, (short)1, listener);
        timer.schedule(200, (short)2, listener);
        // Codes 3 and 4 share 300 ms; 3 was scheduled first, so it must fire first.
        timer.schedule(300, (short)4, listener);
        assertEquals(Arrays.asList((short)1, (short)2, (short)3, (short)4), awaitFired(4));
    }

    @Test
    public void cancelRemovesOnlyTheEntryWithTheGivenCode() throws Exception {
        TimerThread timer = new TimerThread();
        timer.schedule(200, (short)7, listener);
        timer.schedule(250, (short)8, listener);
        // cancel returns the removed entry, carrying its code and callback.
        TimerEntry removed = timer.cancel(listener, (short)8);
        assertEquals(8, removed.code);
        assertSame(listener, removed.callback);
        // Nothing with code 9 is scheduled yet, so cancel returns null.
        assertNull(timer.cancel(listener, (short)9));
        timer.schedule(400, (short)9, listener);
        assertEquals(Arrays.asList((short)7, (short)9), awaitFired(2));
        // Waits a further 100 ms after 7 and 9 have fired, to show that the cancelled 8 never
        // fires late.
        Thread.sleep(100);
        assertEquals(2, fired.size());
    }
}
