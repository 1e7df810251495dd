package com.briroto.android.sync;

import com.briroto.android.api.Cause;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.Group;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketDetails;
import com.briroto.android.api.TravelMode;
import com.briroto.android.core.GJson;
import com.briroto.android.core.StateSnapshot;

import java.util.Enumeration;

/**
 * An extended Ticket.
 */
public interface TicketEntry extends Persistable, Ticket
{
    /**
     * Takes a time in seconds, going by the parameter name.
     */
    public boolean updateRecent(long recentUntilSeconds);

    /**
     * Takes both the wanted next sync and the one the server gave.
     */
    public void setNextSync(long desiredNextSync, long serverNextSync);

    public void appendTrack(long time, long duration, TicketDetails source);

    public String getName();

    public long getLastUpdate();

    public void setNextPoll(long nextPollTime);

    public void setPlace(GPlace place);

    public boolean isSynced();

    public long getNextPoll();

    public int getFlags();

    public void setLastPoll(long lastPollTime);

    public void setName(String name);

    /**
     * Merges a replacement into this ticket. generateEvent and getShare select side effects of the
     * merge.
     */
    public void merge(final TicketEntry replacement, final SyncContext context, boolean generateEvent, boolean getShare);

    public boolean hasFlags(int flags);

    public Enumeration getProperties();

    public void propertyChanged(String propertyName, long eventInfo);

    public void setPhotoUrl(String photoUrl);

    public void addMessage(long time, String messageId, GJson node);

    public void setSnapshot(StateSnapshot state);

    public void removeInvite(Invite invite);

    public SyncContext getContext();

    public void addInvite(Invite invite, boolean generateEvent);

    public void copyFrom(TicketEntry other);

    public String getOwnerId();

    public void setExpired(boolean isExpired);

    public void setCause(Cause cause);

    public void setTrack(TicketDetails track);

    public StateSnapshot getSnapshot();

    /**
     * Reports whether there are changes. markClean resets what this returns.
     */
    public boolean isDirty();

    public void setPaused(boolean isPaused);

    public void markClean();

    public String getSource();

    public void setSource(String source);

    public void setOwner(SyncContext context, TicketContainer destination);

    public void updateTime(long time, boolean refresh);

    public String getReference();

    public TicketContainer getOwner();

    public long getLastPoll();

    public long getCreatedTime();

    public void setId(String id);

    /**
     * Takes a boxed Long, so the time may be null.
     */
    public GJson toJson(Long time);

    public void addEvent(long time, String text);

    public void reset();

    public void setActive(boolean isActive);

    public boolean isActive();

    public void setDuration(int duration);

    public void setMessage(String message);

    public void setStartTime(long startTime);

    public long getTicketId();

    /**
     * The ticket id as the server writes it in links (base 36); IdParser reads it back.
     */
    public String getTicketCode();

    public TicketDetails getLocations();

    /**
     * @return the track this device records into; only the self ticket has one
     */
    public TicketDetails getRecord();

    public TicketEntry copy();

    public boolean isRemovable();

    public boolean isUserTicket();

    public void changeState(int state);

    public void setEndTime(long endTime);

    public Group getGroup();

    public void setGroup(Group group);

    public long getRouteStart();

    public long getRouteDuration();

    public void setRoute(long routeStart, long routeDuration);

    public TravelMode getTravelMode();

    public void setTravelMode(TravelMode mode);

    public void setItem(String scope, String name, String value);

    public void clearItem(String scope, String name);

    public Invite findInvite(String inviteCode);

    /**
     * @return the planned route, or null
     */
    public TicketDetails getRoute();

    /**
     * @return the property ids (Long) of the data items: their numeric scopes
     */
    public Enumeration getPropertyIds();

    /**
     * @return the data items under that property id, name to value
     */
    public GJson getProperties(Long pid);

    /**
     * Readies the ticket for a request: it starts now unless it has a start.
     */
    public void prepare();

    /**
     * Makes the one who asked for the ticket its only invite.
     */
    public void setFrom(InviteData from);
}
