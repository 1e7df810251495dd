package com.briroto.android.core;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs tasks on one looper thread, now or after a delay, through an android.os.Handler.
 */
public class Scheduler
{
    private final Handler handler;

    public Scheduler(Looper looper)
    {
        handler = new Handler(looper);
    }

    public void post(Runnable task)
    {
        handler.post(task);
    }

    public void postDelayed(Runnable task, long delayMs)
    {
        handler.postDelayed(task, delayMs);
    }

    /**
     * Removes the task if it has not run yet.
     */
    public void cancel(Runnable task)
    {
        handler.removeCallbacks(task);
    }

    public boolean isHandlerThread()
    {
        return handler.getLooper().getThread() == Thread.currentThread();
    }
}
