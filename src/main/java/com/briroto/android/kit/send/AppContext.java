package com.briroto.android.kit.send;

import android.content.Context;

import com.briroto.android.api.TicketSource;
import com.briroto.android.sync.CoreFactory;
import com.briroto.android.sync.ItemCollection;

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
    private ItemCollection queryManager;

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

    /**
     * @return the item collection that queries run on, started on the ticket source when first asked for
     */
    public synchronized ItemCollection getQueryManager()
    {
        if (null == queryManager)
        {
            queryManager = CoreFactory.createTaskBuilder();
            queryManager.start(briroto);
        }
        return queryManager;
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
