package com.briroto.android.api;

import com.briroto.android.core.Scheduler;

/**
 * The SDK's entry point: its events, and the thread they are delivered on.
 */
public interface TicketSource extends EventSink
{
    public Scheduler getHandler();

    public boolean isAuthRequired();

    /**
     * Makes the extension with the given key the active one.
     */
    public void selectExtension(String key);

    /**
     * @return the service's clock, in milliseconds since the epoch
     */
    public long getTime();

    public LocationSource getLocationSource();

    public TicketRegistry getTicketRegistry();

    public ServiceManager getServiceManager();
}
