package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.core.GJson;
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

    public void stop();

    public void updateState();

    public SessionStore getSessionStore();

    public PendingStore getPendingStore();

    /**
     * @return  the path of the API on the server, ending in '/'
     */
    public String getServerAddress();

    public String getBaseAddress();

    /**
     * @return  the server-corrected clock
     */
    public SyncDelayTimer getClock();

    public SyncConfig getConfig();

    /**
     * @return  the saved credentials ({"un", "psw"}) a log-in may use, or null
     */
    public GJson getStoredTicket();

    public boolean isAccountEnabled();

    public String getAccount();

    /**
     * @return  whether location uploads also feed the user's other running tickets
     */
    public boolean hasSiblings();

    public Notifier getNotifier();

    public Statistics getStatistics();

    public LocationManager getLocationManager();

    public RouteStore getInviteHistory();

    public MessageHistory getMessageHistory();

    public PlaceStore getPlaceHistory();

    public GroupManager getGroupList();

    public ExtensionRegistry getComponents();

    public SyncContext getRequestContext();

    public RequestManager getRequestManager();
}
