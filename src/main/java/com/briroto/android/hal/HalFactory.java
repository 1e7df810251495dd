package com.briroto.android.hal;

import android.content.Context;

import java.io.File;

/**
 * Creates the device services the SDK runs on.
 */
public final class HalFactory
{
    private HalFactory()
    {
    }

    public static BatteryProvider createBatteryProvider(Context context)
    {
        return new BatteryProvider(context);
    }

    public static CalendarProvider createCalendarProvider(Context context)
    {
        return new CalendarProvider(context);
    }

    public static Database openDatabase(Context context)
    {
        return new Database(context);
    }

    public static PhotoLoader newPhotoLoader(Context context)
    {
        return new ContactPhotoLoader(context);
    }

    /**
     * Opens the app's files folder, or the named folder inside it.
     * @param create whether a missing folder is made
     * @return the storage, or null when the folder is missing and not made
     */
    public static GFileStorage openFileStorage(Context context, String folder, boolean create)
    {
        File dir = (null == folder) ? context.getFilesDir() : new File(context.getFilesDir(), folder);
        if (!dir.isDirectory() && !(create && dir.mkdirs()))
        {
            return null;
        }
        return new AppFileStorage(dir);
    }

    public static HalSemaphore newSemaphore()
    {
        return new HalSemaphore();
    }

    public static HalLock newLock()
    {
        return new HalLock();
    }

    public static Thread newThread(Runnable task)
    {
        return new Thread(task);
    }
}
