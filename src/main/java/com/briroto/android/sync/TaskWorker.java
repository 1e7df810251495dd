package com.briroto.android.sync;

import com.briroto.android.core.Scheduler;

/**
 * A worker thread's loop: takes tasks from the queue and runs them until the queue stops.
 */
class TaskWorker implements Runnable
{
    public TaskWorker(WorkQueue queue, Scheduler scheduler)
    {
        mQueue = queue;
    }

    @Override
    public void run()
    {
        while (!mQueue.isStopped())
        {
            Task task = mQueue.dequeue();
            if (null != task)
            {
                try
                {
                    task.run();
                }
                catch (RuntimeException e)
                {
                    ErrorReporter.report(e, false);
                }
                mQueue.remove(task);
            }
        }
    }

    private final WorkQueue mQueue;
}
