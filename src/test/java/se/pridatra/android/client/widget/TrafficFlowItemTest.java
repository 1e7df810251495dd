/*
 * Checks that TrafficFlowItem orders by its Disruption's order field. Sorting puts order 1 first
 * and keeps the two order-2 items in their input order, and compareTo gives 0 for equal orders.
 */
package se.pridatra.android.client.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

import se.pridatra.sound.route.traffic.Disruption;

public class TrafficFlowItemTest {
    /**
     * Wraps a fresh Disruption that has only its order set.
     */
    private static TrafficFlowItem item(int order) {
        Disruption flow = new Disruption();
        flow.order = order;
        return new TrafficFlowItem(flow);
    }

    @Test
    public void sortsByOrderAndEqualOrdersCompareEqual() {
        TrafficFlowItem first = item(1), second = item(2), alsoSecond = item(2);
        List<TrafficFlowItem> items = new ArrayList<TrafficFlowItem>();
        items.add(second);
        items.add(alsoSecond);
        items.add(first);
        // Collections.sort is stable, so second, added before alsoSecond, stays at index 1.
        Collections.sort(items);
        assertSame(first, items.get(0));
        assertSame(second, items.get(1));
        assertEquals(0, second.compareTo(alsoSecond));
    }
}
