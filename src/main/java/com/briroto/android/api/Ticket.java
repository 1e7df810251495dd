package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A timed share of the user's location, with invites, a message and a destination. Its listeners
 * hear of its changes.
 */
public interface Ticket extends EventSink
{
    public String getId();

    public boolean isValid();

    public int getState();

    public long getStartTime();

    public long getExpireTime();

    public int getDuration();

    public String getMessage();

    public GPlace getDestination();

    public GArray getInvites();

    public TicketDetails getTicketDetails();

    public boolean isEqual(Ticket other);

    public void addInvite(Invite invite);

    public void clearInvites();

    /**
     * Sets the duration, message and destination at once.
     */
    public void modify(int duration, String message, GPlace destination);

    public void clearFields(boolean clearMessage, boolean clearDestination);
}
