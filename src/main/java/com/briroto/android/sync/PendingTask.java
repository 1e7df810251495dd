package com.briroto.android.sync;

import com.briroto.android.core.GCommon;

/**
 * A task waiting on a TaskQueue's scheduler before it enters the queue.
 */
abstract class PendingTask implements GCommon, Runnable
{
    protected PendingTask(TaskQueue owner)
    {
    }

    public abstract Task getTask();
}
