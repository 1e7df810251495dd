package com.briroto.android.sync;

import com.briroto.android.api.Ticket;

/**
 * Reads one of the user's own tickets back from the server (tickets/ID) and merges it in.
 */
class TicketSyncRequest extends TicketRequest
{
    private final TicketEntry target;

    public TicketSyncRequest(SyncContext context, Ticket ticket)
    {
        super(context, ((TicketEntry) ticket).getTicketCode(), null, 0, null);
        target = (TicketEntry) ticket;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, "tickets/" + target.getId(), token);
    }

    @Override
    protected boolean applyUpdate()
    {
        target.merge(reply.ticketUpdate.ticket, syncContext, true, false);
        return true;
    }
}
