package com.briroto.android.hal;

import android.content.Context;

/**
 * The application's backing store as HalFactory.openDatabase hands it to the SDK: the application
 * context that its stores and device services open their data through.
 */
public class Database implements ContextHolder
{
    private final Context context;

    public Database(Context context)
    {
        this.context = context;
    }

    @Override
    public Context getContext()
    {
        return context;
    }
}
