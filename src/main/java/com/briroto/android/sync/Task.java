package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.Scheduler;

/**
 * A unit of work for a WorkQueue. run() is called on a worker thread; the queue hands over itself
 * and its scheduler first, through attach().
 */
interface Task extends GCommon, Runnable
{
    public void attach(WorkQueue queue, Scheduler scheduler);

    /**
     * Asks the task to stop; one that has not run yet reports its abort when it is run.
     */
    public void abort();

    public boolean isAborted();

    /**
     * Drops the task without running it or reporting back.
     */
    public void discard();
}
