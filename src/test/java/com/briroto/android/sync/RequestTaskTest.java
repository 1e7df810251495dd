/*
 * Starts a JDK HttpServer on a free port whose /login/ context answers 200 to paths ending in
 * "/ok" and 401 to all others. The tests check that RequestTask passes the answer to its callback
 * as true or false, refuses a second start while a request runs, and refuses to start with a blank
 * address.
 */
package com.briroto.android.sync;

import static com.briroto.android.sync.TicketShareTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class RequestTaskTest
{
    private HttpServer server;
    private String base;
    private Boolean result;

    @Before
    public void startServer() throws Exception
    {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Lets the user "ok" in and refuses everyone else.
        server.createContext("/login/", exchange -> {
            boolean ok = exchange.getRequestURI().getPath().endsWith("/ok");
            // A length of -1 sends the status with no response body.
            exchange.sendResponseHeaders(ok ? 200 : 401, -1);
            exchange.close();
        });
        server.start();
        // The address passed to RequestTask begins with a space, and the login test still expects
        // the server's answers.
        base = " http://127.0.0.1:" + server.getAddress().getPort() + "/login/";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    private boolean login(String user) throws Exception
    {
        result = null;
        RequestTask task = new RequestTask(base + user);
        assertTrue(task.start(success -> result = success));
        // A second start while the request runs is refused.
        assertFalse(task.start(success -> { }));
        // The callback may run on another thread, so await polls until it has set the result.
        await(() -> null != result);
        return result;
    }

    @Test
    public void loginReportsTheServersAnswer() throws Exception
    {
        assertEquals(true, login("ok"));
        assertEquals(false, login("someone"));
    }

    @Test
    public void noAddressDoesNotStart()
    {
        // An address made only of spaces counts as no address, and start returns false.
        assertFalse(new RequestTask("  ").start(success -> result = success));
    }
}
