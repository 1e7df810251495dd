package com.briroto.android.kit.send;

import android.content.Context;

import com.briroto.android.api.TicketSource;

/**
 * What the share composer works with, one for the app: its ticket source, which the app hands in
 * once, and whether the network location provider counts only
 * while it is switched on.
 */
public class AppContext
{
    private static AppContext instance;

    private TicketSource briroto;
    private boolean networkRestricted;

    public static synchronized AppContext getInstance(Context context)
    {
        if (null == instance)
        {
            instance = new AppContext();
        }
        return instance;
    }

    public TicketSource getBriroto()
    {
        return briroto;
    }

    public void setBriroto(TicketSource briroto)
    {
        this.briroto = briroto;
    }

    public boolean isNetworkRestricted()
    {
        return networkRestricted;
    }

    public void setNetworkRestricted(boolean restricted)
    {
        networkRestricted = restricted;
    }
}
