/*
 * Sends a GET over HttpURLConnection lazily: the first of getStatus, getHeader or read opens the
 * connection, and later calls reuse it. A positive offset asks the server for the body from that
 * byte on. Any status of 400 or above disconnects and raises HttpException.
 */
package com.core.download.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The answer to a request, over HttpURLConnection. The request is sent on the first call.
 */
public final class Response {
    private final String url;
    private final long offset;
    private HttpURLConnection connection;
    private InputStream input;

    Response(String url, long offset) {
        this.url = url;
        this.offset = offset;
    }

    private HttpURLConnection connect() throws IOException {
        if (connection == null) {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (offset > 0) {
                // An offset of 1024 sends "bytes=1024-", asking for the body from byte 1024 to its
                // end.
                connection.setRequestProperty("Range", "bytes=" + offset + "-");
            }
        }
        int status = connection.getResponseCode();
        // This runs on every call, so an error status throws from getStatus, getHeader and read
        // alike.
        if (status >= 400) {
            connection.disconnect();
            throw new HttpException("HTTP " + status + " for " + url);
        }
        return connection;
    }

    public int getStatus() throws IOException {
        return connect().getResponseCode();
    }

    public String getHeader(String name) throws IOException {
        return connect().getHeaderField(name);
    }

    public int read(byte[] buffer) throws IOException {
        if (input == null) {
            input = connect().getInputStream();
        }
        return input.read(buffer);
    }

    public void close() {
        if (connection != null) {
            connection.disconnect();
        }
    }
}
