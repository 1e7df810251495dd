package com.core.download;

/**
 * A resource on the download server, named by its path relative to the server's base URL.
 */
public interface Endpoint {
    String getSource();
}
