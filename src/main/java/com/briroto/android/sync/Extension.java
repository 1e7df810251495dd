package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;

/**
 * A plug-in run by the hub's ExtensionManager.
 */
interface Extension
{
    public void start(TicketSource source, ExtensionHost host);

    public void setActive(boolean active);

    public void stop();

    public String getName();

    public String getKey();
}
