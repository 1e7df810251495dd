package com.core.download.net;

/**
 * Makes HTTP requests for files below one base URL.
 */
public final class ConnectionFactory {
    private final String baseUrl;

    public ConnectionFactory(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public ConnectionDetails prepare(String path) {
        return new ConnectionDetails(baseUrl + path);
    }
}
