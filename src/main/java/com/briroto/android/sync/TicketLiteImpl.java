package com.briroto.android.sync;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.Ticket;

/**
 * A lite ticket: a ticket of the given duration, message and destination.
 */
class TicketLiteImpl implements TicketLite
{
    private final Ticket ticket;

    public TicketLiteImpl(int duration, String message, GPlace place)
    {
        ticket = BrirotoFactory.createTicket(duration, message, place);
    }

    @Override
    public Ticket getTicket()
    {
        return ticket;
    }

    /**
     * @return  the ticket of a lite ticket, anything else as it is
     */
    @Override
    public Object transform(Object object)
    {
        return (object instanceof TicketLite) ? ((TicketLite) object).getTicket() : object;
    }
}
