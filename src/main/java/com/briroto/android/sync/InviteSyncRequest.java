package com.briroto.android.sync;

import com.briroto.android.api.Invite;

/**
 * Follows a ticket through an invite code: the ticket and its owner join the user store.
 */
class InviteSyncRequest extends TicketRequest
{
    public InviteSyncRequest(SyncContext context, Invite invite)
    {
        super(context, invite.getInviteCode(), null, 0, null);
    }

    @Override
    protected boolean applyUpdate()
    {
        return null != syncContext.getUserStore().addTicket(reply.ticketUpdate);
    }
}
