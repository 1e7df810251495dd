package com.core.download.net;

/**
 * A request not yet sent: the URL, and how many bytes of the body the caller already holds.
 */
public final class ConnectionDetails {
    private final String url;
    /** When above 0, only the body from this byte on is asked for (the server answers 206). */
    public long offset;

    ConnectionDetails(String url) {
        this.url = url;
    }

    public Response open() {
        return new Response(url, offset);
    }
}
