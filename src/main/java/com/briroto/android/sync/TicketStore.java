package com.briroto.android.sync;

import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketRegistry;
import com.briroto.android.hal.HalVector;

/**
 * Ticket container that also registers tickets and tracks their sync state.
 */
public interface TicketStore extends TicketContainer, TicketRegistry
{
    public boolean isSynced();

    public boolean hasTicket(Ticket ticket);

    public void ticketRemoved(final TicketEntry ticket);

    public void ticketAdded(final TicketEntry ticket);

    public void ticketChanged(final TicketEntry ticket);

    public void ticketExpired(final TicketEntry ticket);

    public void ticketDeleted(final TicketEntry ticket);

    /**
     * Adds a ticket, with incoming marking whether it was received.
     */
    public void addTicket(final TicketEntry ticket, final boolean incoming);

    public void resetSync();

    public void flush();

    /**
     * Expire and sync times here are given in seconds.
     */
    public void setExpireTime(long expiresSeconds);

    public void setSyncTime(long syncSeconds);

    /**
     * Schedules a sync, with isStart flagging the call made at start.
     */
    public void scheduleSync(long syncSeconds, boolean isStart);

    public void addTickets(HalVector tickets, long time);

    public void stop();

    public void setPostInvites(boolean postInvites);

    public void setActive(boolean isActive);

    public void setContext(SyncContext listener);

    public void syncTicket(TicketEntry ticket, int syncType);
}
