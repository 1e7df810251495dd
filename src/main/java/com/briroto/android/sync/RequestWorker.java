package com.briroto.android.sync;

import com.briroto.android.api.RequestCallback;

/**
 * Sends a RequestTask's request on the queue's worker thread; an HTTP 2xx answer is a success.
 * The result goes back to the task on the queue's scheduler.
 */
class RequestWorker extends HttpTask
{
    public RequestWorker(RequestTask owner, RequestCallback callback)
    {
        mOwner = owner;
        mCallback = callback;
    }

    @Override
    public void buildRequest()
    {
        httpConnection.setUrl(mOwner.url);
        httpConnection.setCache(false);
    }

    @Override
    public void onComplete()
    {
        mOwner.onComplete(isSucceeded(), mCallback);
    }

    /** An aborted request is a failure. */
    @Override
    public void onAbort()
    {
        mOwner.onComplete(false, mCallback);
    }

    private final RequestTask mOwner;
    private final RequestCallback mCallback;
}
