package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;
import com.briroto.android.hal.PhotoLoader;

/**
 * Keeps a photo loader among the hub's extensions for as long as the hub runs.
 */
class PhotoLoaderHook implements Extension
{
    private final PhotoLoader loader;

    public PhotoLoaderHook(PhotoLoader loader)
    {
        this.loader = loader;
    }

    @Override
    public void start(TicketSource source, ExtensionHost host)
    {
    }

    @Override
    public void setActive(boolean active)
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public String getName()
    {
        return "photos";
    }

    @Override
    public String getKey()
    {
        return "photos";
    }
}
