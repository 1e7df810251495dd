/*
 * Runs a connection from Platform.createHttpConnection against a local JDK HttpServer that echoes
 * the request back, so each test can check what was sent by what returns. startServer binds a
 * fresh server before each test and stopServer shuts it after. Each test sets the URL, headers and
 * body, calls send, and then reads the status code and body.
 */
package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionTest
{
    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception
    {
        // Port 0 lets the OS pick a free port, and base reads the chosen port back once the server
        // has started.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Answers with the method, the X-Name header and the request body, gzipped when asked.
        server.createContext("/echo", exchange -> {
            String text = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Name") + " "
                + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = text.getBytes(StandardCharsets.UTF_8);
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if ((null != accept) && accept.contains("gzip"))
            {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(zipped);
                gz.write(body);
                gz.close();
                body = zipped.toByteArray();
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
            }
            // Any query string turns the reply into a 404 that still carries the echoed body,
            // which is how the error test gets a body on an error status.
            exchange.sendResponseHeaders(exchange.getRequestURI().getQuery() == null ? 200 : 404, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    @After
    public void stopServer()
    {
        server.stop(0);
    }

    @Test
    public void postReturnsTheServersBody() throws Exception
    {
        HttpConnection connection = Platform.createHttpConnection();
        connection.setUrl(base);
        connection.setRequestHeader("X-Name", "hal");
        connection.setRequestHeader("Accept-Encoding", "gzip,deflate");
        connection.setPost(true);
        connection.setRequestBody("{\"a\":1}");
        connection.send();
        assertEquals(200, connection.getResponseCode());
        // The echo comes back gzipped because of the Accept-Encoding header, so matching plain
        // text shows that the connection decompressed it.
        assertEquals("POST hal {\"a\":1}", connection.getResponseBody());
    }

    @Test
    public void errorStatusKeepsItsBody() throws Exception
    {
        HttpConnection connection = Platform.createHttpConnection();
        connection.setUrl(base + "?missing");
        connection.send();
        assertEquals(404, connection.getResponseCode());
        // No X-Name header echoes as "null", and no request body echoes as an empty string.
        assertEquals("GET null ", connection.getResponseBody());
        // "GET null " is three letters, a space, four letters and a space: 9 bytes, sent
        // uncompressed here.
        assertEquals(9, connection.getBodyLength());
    }
}
