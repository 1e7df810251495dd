package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.Scheduler;

/**
 * A queue of tasks run by worker threads, with delayed and deferred entry through a scheduler.
 */
interface WorkQueue extends GCommon
{
    public boolean startThreads(int count);

    public void shutdown(boolean safely);

    public void setActive(boolean active);

    public boolean isRunning();

    public boolean isStopped();

    public Scheduler getScheduler();

    public void enqueue(Task task);

    public void post(Task task, boolean deferred);

    public boolean remove(Task task);

    /**
     * Waits for the next task; null when the queue stopped or had none.
     */
    public Task dequeue();

    public void enqueueDelayed(Task task, long delayMs);

    /**
     * Called by a delayed entry when its delay has passed.
     */
    public void onTaskDone(GCommon context);
}
