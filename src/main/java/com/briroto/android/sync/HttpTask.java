package com.briroto.android.sync;

import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.HttpConnection;
import com.briroto.android.hal.Platform;

/**
 * One HTTP request run as a queue task. On the worker thread buildRequest() sets up
 * httpConnection, the request is sent (and sent again while getMaxRetries allows), and
 * parseResponse() reads the answer. onComplete(), or onAbort() once the task is aborted, then runs
 * on the queue's scheduler.
 */
class HttpTask implements Task
{
    protected HttpConnection httpConnection;

    /** Whether the last answer was valid; parseResponse may narrow it. */
    protected boolean success;

    /** A persistent task keeps its connection to the server open for the next request. */
    protected boolean persistent;

    private volatile boolean aborted;
    private Scheduler scheduler;

    @Override
    public void attach(WorkQueue queue, Scheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    @Override
    public void run()
    {
        success = false;
        if (!aborted)
        {
            httpConnection = Platform.createHttpConnection();
            if (!persistent)
            {
                httpConnection.setRequestHeader("Connection", "close");
            }
            buildRequest();
            int tries = 0;
            while (!aborted)
            {
                try
                {
                    httpConnection.send();
                }
                catch (Exception e)
                {
                    ErrorReporter.report(e, false);
                }
                success = isValidResponse(httpConnection.getResponseCode(), httpConnection.getBodyLength());
                ++tries;
                if (success || (tries > getMaxRetries(tries)))
                {
                    break;
                }
            }
            if (!aborted)
            {
                parseResponse();
            }
        }
        scheduler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (aborted)
                {
                    onAbort();
                }
                else
                {
                    onComplete();
                }
            }
        });
    }

    @Override
    public void abort()
    {
        aborted = true;
        HttpConnection connection = httpConnection;
        if (null != connection)
        {
            connection.close();
        }
    }

    @Override
    public boolean isAborted()
    {
        return aborted;
    }

    @Override
    public void discard()
    {
        aborted = true;
    }

    /** Sets the URL, headers and body of httpConnection. */
    public void buildRequest()
    {
    }

    /** Reads the answer on the worker thread. */
    public void parseResponse()
    {
    }

    public boolean isSucceeded()
    {
        return success;
    }

    /**
     * @return whether the HTTP status and body length make a usable answer
     */
    public boolean isValidResponse(int code, int size)
    {
        return (code >= 200) && (code < 300);
    }

    /**
     * @param already_tried the attempts made so far
     * @return how many retries the request may have
     */
    public int getMaxRetries(int already_tried)
    {
        return 0;
    }

    /** Runs on the scheduler once the request is done. */
    public void onComplete()
    {
    }

    /** Runs on the scheduler once an aborted task comes up. */
    public void onAbort()
    {
    }
}
