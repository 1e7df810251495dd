package com.briroto.android.api;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroto.android.core.GArray;
import com.briroto.android.sync.CoreFactory;
import com.briroto.android.sync.PlaceInfo;
import com.briroto.android.sync.ShareFactory;
import com.briroto.android.sync.SyncContext;
import com.briroto.server.SyncServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A caller outside the sync package searches through the hub CoreFactory makes, against a local
 * search server, and gets the places in the hub's event 65537.
 */
@RunWith(RobolectricTestRunner.class)
public class HubSearchTest
{
    private SyncServer server;
    private HttpServer search;
    private SyncContext hub;
    private volatile String query;

    @After
    public void stop()
    {
        hub.stop();
        search.stop(0);
        server.stop();
        System.clearProperty("briroto.serverUrl");
        System.clearProperty("briroto.localSearchUrl");
    }

    @Test
    public void searchThroughTheHubBringsThePlacesToItsListeners() throws Exception
    {
        search = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        search.createContext("/search", exchange -> {
            query = exchange.getRequestURI().getQuery();
            byte[] body = ("{\"responseData\":{\"results\":[{\"lat\":\"59.33\",\"lng\":\"18.07\","
                + "\"titleNoFormatting\":\"Cafe\",\"city\":\"Stockholm\"}]}}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        search.start();
        System.setProperty("briroto.localSearchUrl", "http://127.0.0.1:" + search.getAddress().getPort() + "/search?v=1.0");
        server = new SyncServer(0);
        server.addAccount("ann", "secret");
        System.setProperty("briroto.serverUrl", "http://127.0.0.1:" + server.getPort() + "/");
        hub = (SyncContext) CoreFactory.createTicketSource(RuntimeEnvironment.getApplication(), "ann", "secret", "key");

        Object[] event = new Object[2];
        hub.addListener((source, type, code, data) -> {
            if (65537 == type)
            {
                event[0] = code;
                event[1] = data;
            }
        });
        ((ShareFactory) hub.getExtra(65537)).search("cafe", CoreFactory.createLocation(0L, 59.3, 18.0));
        for (int i = 0; (null == event[0]) && (i < 500); ++i)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("v=1.0&sll=59.3,18.0&q=cafe", query);
        assertEquals(1, event[0]);
        PlaceInfo place = (PlaceInfo) ((GArray) event[1]).at(0);
        assertEquals("Cafe", place.getTitle());
        assertEquals(59.33, place.getLatitude(), 1e-9);
    }
}
