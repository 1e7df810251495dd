/*
 * Wraps a delayed task for the scheduler. When run, it hands itself to the listener's onTaskDone
 * so the listener can move the wrapped task on.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.StringUtils;

class QueuedTask extends PendingTask
{
    public QueuedTask( TaskQueue owner, WorkQueue listener, Task task )
    {
        super( owner );

        mOwner = owner;
        mListener = listener;
        mTask = task;
    }

    @Override
    public Task getTask()
    {
        return mTask;
    }

    @Override
    public void run()
    {
        mListener.onTaskDone( (GCommon)this );
    }

    private Task mTask;
    private WorkQueue mListener;
    final TaskQueue mOwner;
}
