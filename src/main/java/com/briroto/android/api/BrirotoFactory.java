package com.briroto.android.api;

import com.briroto.android.sync.TicketImpl;

/**
 * Makes the SDK's objects for a caller.
 */
public final class BrirotoFactory
{
    private BrirotoFactory()
    {
    }

    /**
     * @return a new ticket with the given duration, message and destination (each may be empty)
     */
    public static Ticket createTicket(int duration, String message, GPlace destination)
    {
        Ticket ticket = new TicketImpl(true);
        ticket.modify(duration, message, destination);
        return ticket;
    }
}
