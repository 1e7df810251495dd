package com.briroto.android.sync;

/**
 * How queues wait for their workers when they shut down.
 */
final class TaskTimeouts
{
    private TaskTimeouts()
    {
    }

    /**
     * @return whether shutdown waits for the worker threads; it does, since shutdown aborts the
     *         running tasks and closes their connections first
     */
    static boolean joinTimeout()
    {
        return true;
    }
}
