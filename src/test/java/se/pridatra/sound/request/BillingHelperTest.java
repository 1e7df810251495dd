/*
 * Runs BillingHelper's static request factories end to end against a NavigationServer started on a
 * local port, and checks what each request delivers to a RequestListener. Every callback is
 * appended to events as an array whose first element is the operation code, so tests read results
 * by position. await runs the main looper until the wanted count is reached and fails if more
 * callbacks arrived. setUp clears the static session token and the pending messages, and the
 * listener asserts that finished callbacks run on the thread that ran setUp.
 */
package se.pridatra.sound.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.android.client.ScreenTestSupport;
import se.pridatra.map.TileKey;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.ItemList;
import se.pridatra.route.ProfileResponse;
import se.pridatra.route.SubscriptionProposal;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.route.BoundingBox;
import se.pridatra.sound.route.TileResponse;
import se.pridatra.sound.route.ZoomLevel;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.DisruptionList;

/** Round trips through the stand-in server on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public class BillingHelperTest {
    private static final GeoPoint STATION = new GeoPoint(59.3302f, 18.0583f);

    private NavigationServer server;
    /**
     * Each entry is {code, result} from onRequestFinished or {code, status, data} from
     * onRequestStatus, so index 1 holds either the result or the status byte.
     */
    private final List<Object[]> events = new ArrayList<Object[]>();
    private Thread mainThread;
    private final RequestListener listener = new RequestListener() {
        @Override
        public void onRequestFinished(BillingHelper request, int code, Object result) {
            // Finished callbacks must arrive on the test's main thread; status callbacks are not
            // checked for this.
            assertSame(mainThread, Thread.currentThread());
            events.add(new Object[] {code, result});
        }

        @Override
        public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
            events.add(new Object[] {code, status, data});
        }
    };

    @Before
    public void setUp() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        server = startServer();
        // Both are static, so without this reset a registration from one test would carry over
        // into the next.
        BillingHelper.sessionToken = null;
        BillingHelper.pendingMessages.clear();
        mainThread = Thread.currentThread();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    /** Runs the main looper until n events came, and returns the last. */
    private Object[] await(final int n) throws InterruptedException {
        ScreenTestSupport.await(new ScreenTestSupport.Condition() {
            public boolean holds() {
                return events.size() >= n;
            }
        });
        // The check is exact equality rather than at least n, so an unexpected extra callback
        // fails the test.
        assertEquals(n, events.size());
        return events.get(n - 1);
    }

    private static Destination at(String name, float lat, float lon) {
        return new Destination((byte) 1, name, null, new GeoPoint(lat, lon));
    }

    private String register() throws InterruptedException {
        BillingHelper.createRegistrationRequest(listener);
        // Waits for one event more than are already recorded; the account name is the first
        // element of that event's result array.
        Object[] e = await(events.size() + 1);
        return (String) ((Object[]) e[1])[0];
    }

    @Test
    public void routeIsComputedFromThePointsAskedFor() throws Exception {
        Vector<Destination> stops = new Vector<Destination>();
        stops.add(at("Palace", 59.3269f, 18.0716f));
        stops.add(at("Vasa", 59.328f, 18.0915f));
        BillingHelper.createRouteRequest(STATION, stops, 0, false, listener);
        Object[] r = (Object[]) await(1)[1];

        Route route = (Route) r[0];
        assertEquals(3, route.shadePoints.length);
        assertEquals(stops.get(1).position, route.endPoint);
        // The expected length is the sum of the rounded straight-line distances of both legs. The
        // duration at r[2] is that length divided by 13.9 and rounded, so a length of 2780 gives
        // 200.
        int length = Math.round(STATION.distanceTo(stops.get(0).position))
                + Math.round(stops.get(0).position.distanceTo(stops.get(1).position));
        assertEquals(length, r[1]);
        assertEquals(Math.round(length / 13.9f), r[2]);
        // r[3] is a nested array whose second element describes the last stop; its first field is
        // expected to be 3 and its fifth field is the stop's name.
        Object[] last = (Object[]) ((Object[]) r[3])[1];
        assertEquals(3, last[0]);
        assertEquals("Vasa", last[4]);
    }

    @Test
    public void guidanceStaysUnpaidUntilATestSetsTheAccountPaid() throws Exception {
        Vector<Destination> stops = new Vector<Destination>();
        stops.add(at("Palace", 59.3269f, 18.0716f));
        BillingHelper.createRouteRequest(STATION, stops, 0, true, listener);
        // Guidance asked for before any registration yields status byte 60 instead of a route.
        assertEquals((byte) 60, await(1)[1]);

        String account = register();
        // The purchase result is event 3, after the status above and the registration; it pairs
        // the order id with a message the test expects to contain not received.
        BillingHelper.handleGooglePlayPurchase(listener, "{\"orderId\":\"o-1\",\"productId\":\"nav.month\"}", "sig");
        Object[] receipt = (Object[]) await(3)[1];
        assertEquals("o-1", receipt[0]);
        assertTrue((String) receipt[1], ((String) receipt[1]).contains("not received"));
        BillingHelper.createRouteRequest(STATION, stops, 0, true, listener);
        // A purchase alone does not unlock guidance: the request still ends in status 16 until the
        // server marks the account paid below.
        assertEquals((byte) 16, await(4)[1]);
        BillingHelper.create(1, 0, false, true, false, false, listener);
        SubscriptionProposal bought = ((ProfileResponse) await(5)[1]).getSubscriptions().get(0);
        assertEquals("nav.month", bought.name);
        // The profile lists the bought subscription by its product id, with status 0.
        assertEquals(0, bought.status);

        server.setPaid(account, true);
        BillingHelper.createRouteRequest(STATION, stops, 0, true, listener);
        // Once setPaid marks the account as paid, the same request returns a result array instead
        // of a status byte.
        assertTrue(await(6)[1] instanceof Object[]);
    }

    @Test
    public void registrationCreatesAnAccountAndTheProfileCarriesTheCatalogue() throws Exception {
        BillingHelper.create(-1, 0, false, false, false, true, listener);
        // Before registration, this profile request gets the same status 60 as the guidance
        // request.
        assertEquals((byte) 60, await(1)[1]);

        String account = register();
        assertEquals("Welcome", BillingHelper.pendingMessages.get(0).title);
        // After removeMessages is called with 1, the welcome message is gone and no pending
        // messages remain.
        BillingHelper.removeMessages(1);
        assertTrue(BillingHelper.pendingMessages.isEmpty());

        BillingHelper.create(-1, 0, false, false, false, true, listener);
        ProfileResponse p = (ProfileResponse) await(3)[1];
        assertEquals(account, p.getLogin());
        assertEquals("Sweden", p.getDefaultRegion());
        assertEquals(2, p.getCategoriesForRegion("Sweden").size());
        // get(1) picks the second proposal of the nav category in Sweden; its first payment method
        // is expected to have type 4 and sku nav.year.
        SubscriptionProposal year = p.getSubscriptionProposals(p.getCategory("nav", "Sweden"), "Sweden").get(1);
        assertEquals("Navigation 1 year", year.name);
        assertEquals(4, year.getPaymentMethods().get(0).type);
        assertEquals("nav.year", year.getPaymentMethods().get(0).sku);
    }

    @Test
    public void searchMatchesPlacesNearestFirstAndHandsBackTheLookedUpDestination() throws Exception {
        BillingHelper.createSearchRequest("gotgatan", new GeoPoint(59.3125f, 18.073f), listener);
        ItemList hits = (ItemList) await(1)[1];
        // Exactly two places match, ordered nearest first from the given point: Gotgatan Books
        // comes before Sodermalm Cafe.
        assertEquals(2, hits.size());
        assertEquals("Gotgatan Books", hits.get(0).getName());
        assertEquals("Sodermalm Cafe", hits.get(1).getName());

        Destination pending = at("?", 0, 0);
        se.pridatra.route.Address address = new se.pridatra.route.Address();
        address.streetName = "Slottsbacken";
        address.city = "Stockholm";
        BillingHelper.lookupAddress(address, null, true, pending, listener);
        Object[] r = (Object[]) await(2)[1];
        assertEquals("Royal Palace", ((ItemList) r[0]).get(0).getName());
        // The destination passed to lookupAddress comes back as the very same object, next to the
        // list of matches.
        assertSame(pending, r[1]);
    }

    @Test
    public void tilesComeAsZoomLevelsThenOneImageAPerKeyThenTheEnd() throws Exception {
        Vector<TileKey> keys = new Vector<TileKey>();
        keys.add(new TileKey(10, 20, 3));
        keys.add(new TileKey(11, 20, 3));
        BillingHelper.createRequest(STATION, 2.5f, 480, 800, null, keys, true, 0f, null, listener);
        // Four events in order: one with the zoom metadata, one TileResponse per key in request
        // order, and a final null result.
        await(4);
        Object[] meta = (Object[]) events.get(0)[1];
        // Index 9 of the metadata array holds the zoom levels, and four are expected here.
        assertEquals(4, ((ZoomLevel[]) meta[9]).length);
        for (int i = 0; i < 2; i++) {
            TileResponse t = (TileResponse) events.get(1 + i)[1];
            assertEquals(10 + i, t.tile().tileX);
            assertEquals(3, t.tile().getZoom());
            assertEquals(2.5f, t.scale(), 0f);
            byte[] png = t.tile().raw;
            // Each tile's raw bytes must start with the PNG signature bytes 0x89 P N G.
            assertArrayEquals(new byte[] {(byte) 0x89, 'P', 'N', 'G'}, new byte[] {png[0], png[1], png[2], png[3]});
        }
        assertNull(events.get(3)[1]);
    }

    @Test
    public void trafficFillsTheListOfTheBoxAskedFor() throws Exception {
        BoundingBox box = new BoundingBox();
        box.add(new GeoPoint(59.30f, 18.00f));
        box.add(new GeoPoint(59.35f, 18.10f));
        DisruptionList list = new DisruptionList(box, 20f, 2, 0);
        BillingHelper.createRequest(list, box, 20f, null, -1, null, null, listener);
        // The request fills the DisruptionList that was passed in and hands back that same object
        // as its result.
        assertSame(list, await(1)[1]);
        assertTrue(list.isLoaded());
        assertEquals(2, list.size());
        assertEquals("Road works", list.get(0).getTitle());
    }

    @Test
    public void errorStatusesReachTheListener() throws Exception {
        register();
        BillingHelper.createSetEmailRequest(null, "not an address", listener);
        // A malformed address ends in status byte 2; this is event 2 because register produced
        // event 1.
        assertEquals((byte) 2, await(2)[1]);

        BillingHelper slow = BillingHelper.createTripReportRequest(listener, 99);
        // Cancelling right after creation yields STATUS_CANCELLED. The sleep and looper idle that
        // follow check that no later result from the cancelled request reaches the listener.
        slow.cancel();
        Object[] cancelled = await(3);
        assertEquals(BillingHelper.STATUS_CANCELLED, cancelled[1]);
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, events.size());

        // With the server stopped, a new request reports STATUS_OFFLINE under its own op code,
        // OP_EULA.
        server.stop();
        BillingHelper.createEulaRequest(listener);
        Object[] offline = await(4);
        assertEquals(BillingHelper.OP_EULA, offline[0]);
        assertEquals(BillingHelper.STATUS_OFFLINE, offline[1]);
    }
}
