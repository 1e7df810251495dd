package com.briroto.android.sync;

import com.briroto.android.api.ServiceState;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketPair;
import com.briroto.android.hal.HalVector;

/**
 * A ticket as the server sent it, with its owner and what the answer set or cleared.
 */
class TicketUpdate implements TicketPair
{
    public UserEntry user;
    public TicketEntry ticket;
    public boolean messageSet;
    public boolean destinationSet;
    public boolean groupSet;
    public boolean routeCleared;
    public boolean invitesReplaced;
    public HalVector addedItems = new HalVector();
    public HalVector removedItems = new HalVector();
    public HalVector removedInvites = new HalVector();

    @Override
    public ServiceState getUser()
    {
        return user;
    }

    @Override
    public Ticket getEntry()
    {
        return ticket;
    }
}
