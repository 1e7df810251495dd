package com.briroto.android.sync;

/**
 * Enters its task into the queue once the scheduler runs it, unless the task was aborted first.
 */
class PostedTask extends PendingTask
{
    public PostedTask(TaskQueue owner, WorkQueue queue, Task task)
    {
        super(owner);
        mQueue = queue;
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
        if (mTask.isAborted())
        {
            mTask.discard();
        }
        else
        {
            mQueue.enqueue(mTask);
        }
    }

    private final WorkQueue mQueue;
    private final Task mTask;
}
