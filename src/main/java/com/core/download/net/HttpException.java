package com.core.download.net;

import java.io.IOException;

/**
 * The server answered a request with an HTTP error status.
 */
public final class HttpException extends IOException {
    public HttpException(String message) {
        super(message);
    }
}
