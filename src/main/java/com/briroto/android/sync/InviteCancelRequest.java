/*
 * Deletes an invite on the server by its code; on success it drops the invite from the ticket,
 * then raises ticket event 4 with code 0x8000.
 */
package com.briroto.android.sync;

/**
 * Withdraws an invite (invites/CODE/delete) and drops it from the ticket.
 */
class InviteCancelRequest extends ServerRequest
{
    private final SyncContext context;
    private final TicketEntry ticket;
    private final InviteEntry invite;

    public InviteCancelRequest(SyncContext context, TicketEntry ticket, InviteEntry invite)
    {
        this.context = context;
        this.ticket = ticket;
        this.invite = invite;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, "invites/" + invite.getInviteCode() + "/delete", token);
    }

    @Override
    public String buildLocationsJson()
    {
        return "{}";
    }

    @Override
    public boolean handleResponse()
    {
        if (!super.handleResponse())
        {
            return false;
        }
        // Removal comes before the event, so listeners already see the ticket without this invite.
        ticket.removeInvite(invite);
        ticket.onEvent(context, 4, 0x8000, ticket);
        return true;
    }
}
