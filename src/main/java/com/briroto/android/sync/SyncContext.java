package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;
import com.briroto.android.hal.ContextHolder;

/**
 * The SDK's hub as its services reach it.
 */
public interface SyncContext extends TicketSource
{
    public boolean isStarted();

    public ContextHolder getContextHolder();

    /**
     * @return the hub's time, in ms
     */
    public long getTime();

    public UserService getUserStore();
}
