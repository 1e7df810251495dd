package com.briroto.android.sync;

import com.briroto.android.api.RequestCallback;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.HttpConnection;
import com.briroto.android.hal.Platform;

/**
 * Sends a RequestTask's request on the queue's worker thread; an HTTP 2xx answer is a success.
 * The result goes back to the task on the queue's scheduler.
 */
class RequestWorker implements Task
{
    public RequestWorker(RequestTask owner, RequestCallback callback)
    {
        mOwner = owner;
        mCallback = callback;
    }

    @Override
    public void attach(WorkQueue queue, Scheduler scheduler)
    {
        mScheduler = scheduler;
    }

    @Override
    public void run()
    {
        boolean success = false;
        if (!mAborted)
        {
            mConnection = Platform.createHttpConnection();
            mConnection.setUrl(mOwner.url);
            mConnection.setCache(false);
            try
            {
                mConnection.send();
                int code = mConnection.getResponseCode();
                success = !mAborted && (code >= 200) && (code < 300);
            }
            catch (Exception e)
            {
                ErrorReporter.report(e, false);
            }
        }
        final boolean result = success;
        mScheduler.post(new Runnable()
        {
            @Override
            public void run()
            {
                mOwner.onComplete(result, mCallback);
            }
        });
    }

    @Override
    public void abort()
    {
        mAborted = true;
        HttpConnection connection = mConnection;
        if (null != connection)
        {
            connection.close();
        }
    }

    @Override
    public boolean isAborted()
    {
        return mAborted;
    }

    @Override
    public void discard()
    {
        mAborted = true;
    }

    private final RequestTask mOwner;
    private final RequestCallback mCallback;
    private Scheduler mScheduler;
    private volatile HttpConnection mConnection;
    private volatile boolean mAborted;
}
