package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.HalLock;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.ImageEncoding;
import com.briroto.android.hal.HttpConnection;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.StringUtils;

class HttpTransport extends BaseTransport
{
    // Executor and connections.
    private Scheduler scheduler;
    private HalLock lock;
    private HalVector activeConnections;

    public HttpTransport(Scheduler scheduler)
    {
        // Assign executor.
        this.scheduler = scheduler;
        lock = Platform.createMonitor();
        activeConnections = new HalVector();
        setName("http");
    }

    //============================================================================================
    //  Registry Interface
    //============================================================================================

    @Override
    public boolean accepts(UriSource source)
    {
        // If the path starts with "http", then it is valid.
        String uri = source.getUriPath();
        // Matches at position 0, so "https" paths are accepted too.
        if (!StringUtils.isEmpty(uri) && (0 == uri.indexOf("http", 0))) {
            return true;
        }

        // Unrecognized object type.
        return false;
    }

    @Override
    public GCommon fetch(UriSource source)
    {
        // Up to 12 attempts with delays of 5 s, 10 s, 20 s and so on. The sleep also follows the
        // last failure, so a full failure sleeps 5000*(2^12-1) = 20,475,000 ms, about 5.7 hours.
        long delay = 5000L;
        String uri = source.getUriString();
        for (int ii = 0; ii < 12; ++ii) {
            try {
                // Create the HTTP connection.
                HttpConnection connection = Platform.createHttpConnection();
                connection.setUrl(uri);
                connection.setCache(false);

                // Set connection timeout.
                ConnectionTimeout timeout = new ConnectionTimeout(this, connection);
                // The timeout fires 60 s after scheduling, unless it is cancelled once send()
                // returns.
                scheduler.postDelayed(timeout, 60000L);

                // Send fetch request.
                trackConnection(connection);
                try {
                    connection.send();
                } catch (Exception e) {
                    // A failed send is reported, and the response code and body are still read
                    // below.
                    ErrorReporter.report(e, false);
                }
                untrackConnection(connection);
                scheduler.cancel(timeout);

                // Fetch any returned data.
                int code = connection.getResponseCode();
                int payload = connection.getBodyLength();
                ImageEncoding encoding = null;
                // A zero code or an empty body leaves encoding null, which leads to the next
                // retry.
                if ((0 != code) && (0 != payload)) {
                    encoding = Platform.createImageEncoding();
                    encoding.setEncoded(connection.getBody(), payload, false);
                    if (!encoding.decodeEncoded(true)) {
                        encoding = null;
                    }
                }

                // Now that we've allocated the payload, close the connection.
                connection.close();

                // If we have an encoding, then it must be valid since it was
                // checked above.
                if (null != encoding) {
                    return encoding;
                }
            } catch (Exception e) {
                ErrorReporter.report(e, false);
            }

            // Sleep for the defined delay, then double it.
            Platform.sleep(delay);
            delay *= 2L;
        }

        //  Image fetch was not successful.
        return null;
    }

    @Override
    public void stop()
    {
        // Close any remaining connections.
        closeConnections();
    }

    private void trackConnection(HttpConnection connection)
    {
        // Track connection in current list.
        try {
            lock.block();
            // The monitor guards activeConnections against closeConnections() running on another
            // thread.
            activeConnections.addElement(connection);
            lock.unblock();
        } catch (Exception e) {
            // Ignore.
        }
    }

    private void untrackConnection(HttpConnection connection)
    {
        try {
            // Remove from current list.
            lock.block();
            activeConnections.removeElement(connection);
            lock.unblock();
        } catch (Exception e) {
            // Ignore.
        }
    }

    /**
     * Closes connections without removing them; each fetch removes its own through
     * untrackConnection().
     */
    private void closeConnections()
    {
        // Close any remaining connections.
        try {
            // Grab the lock and close any remaining connections.
            lock.block();
            try {
                int count = activeConnections.size();
                for (int ii = 0; ii < count; ++ii) {
                    HttpConnection connection = (HttpConnection) activeConnections.elementAt(ii);
                    connection.close();
                }
            } finally {
                lock.unblock();
            }
        } catch (Exception e) {
            // Ignore.
        }
    }
}
