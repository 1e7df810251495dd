package com.briroto.android.sync;

import com.briroto.android.hal.HttpConnection;

/**
 * Closes a transport's connection whose request took too long, so its send() returns.
 */
class ConnectionTimeout implements Runnable
{
    public ConnectionTimeout(HttpTransport transport, HttpConnection connection)
    {
        mConnection = connection;
    }

    @Override
    public void run()
    {
        ErrorReporter.log(4, "[ConnectionTimeout] request timed out");
        mConnection.close();
    }

    private final HttpConnection mConnection;
}
