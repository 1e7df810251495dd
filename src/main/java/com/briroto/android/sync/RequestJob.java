/*
 * Task whose run, on a worker thread, posts to the scheduler a hand-off of its request to the
 * session engine with flush set. attach must come before run, because it supplies the scheduler.
 */
package com.briroto.android.sync;

import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.CompletionCallback;

/**
 * Hands a request to the engine, on the hub's thread, when the job queue runs it.
 */
class RequestJob implements Task
{
    private final SyncContext context;
    private final SyncRequest request;
    private Scheduler scheduler;
    /**
     * Volatile, since abort or discard may set it from a thread other than the worker that reads
     * it.
     */
    private volatile boolean aborted;

    public RequestJob(SyncContext context, SyncRequest request, CompletionCallback callback)
    {
        this.context = context;
        this.request = request;
    }

    @Override
    public void attach(WorkQueue queue, Scheduler scheduler)
    {
        this.scheduler = scheduler;
    }

    @Override
    public void run()
    {
        if (!aborted)
        {
            // The check happens only on the worker, so an abort after this post still lets
            // addRequest run.
            scheduler.post(() -> context.getSessionInfo().addRequest(request, true));
        }
    }

    @Override
    public void abort()
    {
        aborted = true;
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
}
