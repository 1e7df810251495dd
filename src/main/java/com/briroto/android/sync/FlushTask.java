package com.briroto.android.sync;

import com.briroto.android.hal.Platform;

/**
 * The point tracker's timer: hands on the points that are ready, and runs again while points wait.
 */
class FlushTask implements Runnable
{
    public FlushTask(PointTracker tracker)
    {
        mTracker = tracker;
    }

    @Override
    public void run()
    {
        mTracker.checkReady(Platform.getTime());
        mTracker.rescheduleFlush();
    }

    private final PointTracker mTracker;
}
