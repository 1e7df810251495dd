package com.briroto.android.sync;

import com.briroto.android.api.RequestCallback;
import com.briroto.android.api.Startable;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.StringUtils;

/**
 * Runs one request at a time on its own single-threaded queue.
 */
class RequestTask implements com.briroto.android.api.Login
{
    // Internal state
    String url;

    // Task control
    private Scheduler scheduler;
    private WorkQueue queue;
    private Task worker;

    public RequestTask(String url)
    {
        // Assign url with normalization.
        this.url = UrlUtil.normalize(url);

        // Save executor to use.
        scheduler = Platform.createScheduler();
    }

    @Override
    public boolean start(RequestCallback callback)
    {
        // If no url provided or a request is already running, do nothing.
        if ((null == url) || (null != worker)) {
            // Returns false for a null URL or while a request is still running, since worker
            // stays set until onComplete().
            return false;
        }

        // Create a single-threaded task queue.
        queue = new TaskQueue(scheduler);
        queue.startThreads(1);

        // We have a valid URL, fire on executor.
        RequestWorker waiter = new RequestWorker
        (
            this,
            callback
        );
        worker = waiter;
        queue.enqueue(waiter);
        return true;
    }

    /**
     * Clears worker and shuts down the queue so start() can run again with a new queue. The
     * callback runs after that shutdown.
     */
    final void onComplete(boolean success, RequestCallback callback)
    {
        // The worker is no longer needed, shut down the queue.
        worker = null;
        queue.shutdown(true);
        queue = null;

        // Notify client.
        if (null != callback) {
            callback.complete(success);
        }
    }
}
