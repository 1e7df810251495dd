package com.briroto.android.hal;

import android.os.Looper;

import com.briroto.android.core.Scheduler;

/**
 * The device's clock, threads and connections as the SDK reaches them.
 */
public final class Platform
{
    private Platform()
    {
    }

    public static long getTime()
    {
        return System.currentTimeMillis();
    }

    /**
     * Sleeps for the given time; an interrupt ends the sleep early.
     */
    public static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public static HalLock createMonitor()
    {
        return new HalLock();
    }

    public static HttpConnection createHttpConnection()
    {
        return new HttpConnection();
    }

    public static ImageEncoding createImageEncoding()
    {
        return new BitmapHolder();
    }

    /**
     * @return a scheduler on the application's main thread
     */
    public static Scheduler createScheduler()
    {
        return new Scheduler(Looper.getMainLooper());
    }

    /**
     * 0 on Android: the process keeps its work queue running and polls only while active. Modes 1
     * (queue paused while inactive, posts on new locations) and 2 (polls in the background as well)
     * are other platforms' modes.
     */
    public static int getBackgroundMode()
    {
        return 0;
    }

    public static int getPlatformMode()
    {
        return 0;
    }
}
