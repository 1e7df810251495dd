package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.ContextHolder;

/**
 * The SDK's hub as its services reach it.
 */
public interface SyncContext extends com.briroto.android.api.TicketSource
{
    public boolean isStarted();

    public boolean isActive();

    /**
     * @return  whether sync may post now (started, and the battery allows it)
     */
    public boolean canPost();

    public boolean hasSyncManager();

    /**
     * Reads the battery's verdict into the sync state.
     */
    public void updateSyncState();

    public String getApiKey();

    public ContextHolder getContextHolder();

    public Scheduler getScheduler();

    SessionInfo getSessionInfo();

    public EventSink getEventSink();

    SyncDelayTimer getTimeSync();

    WorkQueue getJobQueue();

    Diagnostics getDiagnostics();

    /**
     * @return the hub's time, in ms
     */
    public long getTime();

    public UserService getUserStore();
}
