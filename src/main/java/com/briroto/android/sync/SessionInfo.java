package com.briroto.android.sync;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketDetails;
import com.briroto.android.core.GJson;
import com.briroto.android.core.Location;

/**
 * The sync engine (ServerPost) as the hub's services reach it.
 */
interface SessionInfo
{
    public void start(SyncContext context, GJson state);

    public void stop();

    public void setActive(boolean active);

    public void setPaused(boolean paused);

    public void addLocation(long timestamp, Location location);

    public String getPostUrl();

    public String getPollUrl();

    public String getBaseUrl();

    public void setMaxInterval(int newInterval);

    public int getCurrentInterval();

    public void sendTicketDetails(Ticket ticket, String message, GPlace place);

    public void sendEtaAndRoute(Ticket ticket, long etaTimestamp, long eta, TicketDetails route, boolean reset);

    public void resetMessageAndDestination(Ticket ticket, boolean resetMsg, boolean resetDest);

    public void sendProperty(TicketEntry ticketEntry, long pid, String name, GJson val);

    public void requestTicket(Ticket ticket);

    public void requestInvite(Invite invite);

    public void connect();

    /**
     * @return  1 not connected, 2 logging in, 3 connected, 4 failed
     */
    public int getState();

    public String getToken();

    public void postTicket(TicketEntry ticket);

    public void sendInvite(TicketEntry ticket, InviteEntry invite);

    public void cancelInvite(TicketEntry ticket, InviteEntry invite);

    public void addRequest(PendingRequest request, boolean flush);

    public GJson buildEntry(long timestamp, long pid, String name, GJson v);

    public boolean hasPendingData();

    public boolean hasPendingLocations();

    public void checkPost(int maxWait);

    /**
     * Posts what is pending now.
     */
    public void doPost();

    public boolean hasBatch();

    /**
     * @return  the token requests are sent with: the session's, or the API key before log-in
     */
    public String getAccessToken();

    /**
     * @return  the X-BrirotoAgent value
     */
    public String getAgent();

    /**
     * @return  the API path on the server, ending in '/'
     */
    public String getHost();

    public void addPendingFlags(int flags);
}
