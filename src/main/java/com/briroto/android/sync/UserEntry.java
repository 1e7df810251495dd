package com.briroto.android.sync;

import com.briroto.android.api.ServiceState;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketRegistry;
import com.briroto.android.core.Location;

/**
 * A known user: its id, its tickets, and whether it is the device's own user.
 */
public interface UserEntry extends ServiceState, TicketRegistry, Persistable
{
    public void setId(String id);

    public void setSelf(boolean isSelf);

    public void addTicket(TicketEntry ticket);

    public void removeTicket(TicketEntry ticket);

    public TicketEntry findTicket(long ticketId);

    /**
     * @return the user's first ticket, or null
     */
    public Ticket getTicket();

    /**
     * @return the request that fetches what the server has on this user
     */
    public Object getRequest();

    public void setContext(SyncContext context);

    /**
     * @return the context the user is attached to, or null once it has been removed
     */
    public SyncContext getManager();

    public void markDirty();

    public void onSelected();

    public void onDeselected();

    public void setLocation(Location location);

    /**
     * Takes over the other entry's id (when this one has none) and its tickets.
     */
    public void mergeFrom(UserEntry other, SyncContext context);

    /**
     * @return the newest location of the user's ticket, or null
     */
    public Location getLocation();
}
