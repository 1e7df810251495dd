/*
 * Points LocalSearchRequest at a local HttpServer through a system property and runs
 * SearchController on a proxy SyncContext. The server returns a fixed two-result reply only when
 * the query ends in q=needle and fails otherwise. The tests check the request query, the code and
 * results the listener receives (1 with parsed places, or 2 with null), and that extras copy into
 * another EventSource.
 */
package com.briroto.android.sync;

import static com.briroto.android.sync.TicketShareTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.briroto.android.api.TicketListener;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.Platform;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class SearchControllerTest
{
    /**
     * The first result fills every field; the second has only a title, to test the defaults for
     * missing fields.
     */
    private static final String REPLY = "{\"responseData\":{\"results\":["
        + "{\"lat\":\"47.62\",\"lng\":\"-122.35\",\"titleNoFormatting\":\"Space Needle\",\"streetAddress\":\"400 Broad St\","
        + "\"city\":\"Seattle\",\"region\":\"WA\",\"postalCode\":\"98109\",\"country\":\"United States\",\"url\":\"u\","
        + "\"phoneNumbers\":[{\"type\":\"main\",\"number\":\"206\"},{\"type\":\"fax\",\"number\":\"207\"}],"
        + "\"addressLines\":[\"400 Broad St\",\"Seattle, WA\"]},"
        + "{\"titleNoFormatting\":\"Nowhere\"}]}}";

    private HttpServer server;
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile String query;
    private SearchController controller;
    private int code;
    private GArray places;

    @Before
    public void start() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers the fixed reply to a search for "needle", and fails any other.
        server.createContext("/search", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = REPLY.getBytes(StandardCharsets.UTF_8);
            // Only a query that ends in "&q=needle" succeeds, so the q parameter must come last.
            boolean found = query.endsWith("&q=needle");
            // A failed search gets status 500 with no body.
            exchange.sendResponseHeaders(found ? 200 : 500, found ? body.length : -1);
            if (found)
            {
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
            exchange.close();
        });
        server.start();
        // The base URL already carries v=1.0 and rsz=large, and the controller adds its own
        // parameters after them.
        System.setProperty(LocalSearchRequest.SEARCH_URL_SETTING,
                           "http://127.0.0.1:" + server.getAddress().getPort() + "/search?v=1.0&rsz=large");

        Scheduler scheduler = Platform.createScheduler();
        SyncContext owner = (SyncContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {SyncContext.class},
            (proxy, method, args) -> "getHandler".equals(method.getName()) ? scheduler : null);
        controller = new SearchController();
        controller.start(owner);
        TicketListener listener = (source, type, code, data) -> {
            // Every event this controller sends must have type 65537.
            assertEquals(65537, type);
            this.code = code;
            places = (GArray) data;
        };
        controller.addListener(listener);
    }

    @After
    public void stop()
    {
        controller.stop();
        server.stop(0);
        System.clearProperty(LocalSearchRequest.SEARCH_URL_SETTING);
    }

    private void search(String text, GLatLng near) throws Exception
    {
        // Resetting to 0 makes await wait for this search's answer, since 0 means no answer yet.
        code = 0;
        controller.search(text, near);
        await(() -> 0 != code);
    }

    @Test
    public void resultsAreParsedFromTheReply() throws Exception
    {
        search("needle", new TrackedPoint(47.6, -122.3));
        // The near point is sent as sll=lat,lng ahead of q; with no near point, sll is left out,
        // as the failure test shows.
        assertEquals("v=1.0&rsz=large&sll=47.6,-122.3&q=needle", query);
        assertEquals(1, code);
        assertEquals(2, places.length());
        SearchResult first = (SearchResult) places.at(0);
        // The reply gives coordinates as strings, and they are read as doubles.
        assertEquals(47.62, first.getLatitude(), 1e-9);
        assertEquals(-122.35, first.getLongitude(), 1e-9);
        assertEquals("Seattle", first.getCity());
        // Phone numbers and phone types are parallel lists, so index 1 pairs "207" with "fax".
        assertEquals("207", first.getPhoneNumbers().at(1));
        assertEquals("fax", first.getPhoneTypes().at(1));
        assertEquals("Seattle, WA", first.getAddressLines().at(1));
        SearchResult second = (SearchResult) places.at(1);
        // A result without coordinates reads 0.0, and one without phone numbers returns null, not
        // an empty list.
        assertEquals(0.0, second.getLatitude(), 0.0);
        assertNull(second.getPhoneNumbers());
    }

    @Test
    public void extrasAreCopiedIntoTheTarget()
    {
        controller.putExtra(7L, "seven");
        EventSource target = new EventSource();
        controller.copyExtras(target);
        // Extras are keyed by long; copyExtras puts each one into the target, and an unknown key
        // reads null.
        assertEquals("seven", target.getExtra(7L));
        assertNull(controller.getExtra(8L));
    }

    @Test
    public void failedSearchReportsNoResults() throws Exception
    {
        search("haystack", null);
        assertEquals("v=1.0&rsz=large&q=haystack", query);
        assertEquals(2, code);
        // A failed search gives the listener null data, so places stays null.
        assertNull(places);
    }
}
