/*
 * Asks the server to invite an address to a ticket; on success the invite takes the code from the
 * reply and is set to state 8, and the ticket raises event 4 with code 65536.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GJson;

/**
 * Invites someone to a ticket (tickets/ID/create_invite); the invite gets the server's code.
 */
class InviteRequest extends ServerRequest
{
    private final TicketEntry ticket;
    private final InviteEntry invite;
    private final SyncContext context;

    public InviteRequest(TicketEntry ticket, InviteEntry invite, SyncContext context)
    {
        this.ticket = ticket;
        this.invite = invite;
        this.context = context;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, "tickets/" + ticket.getId() + "/create_invite", token);
    }

    @Override
    public String buildLocationsJson()
    {
        return "{\"type\":" + invite.getType() + ",\"address\":" + quote(invite.getAddress())
            + ",\"name\":" + quote(invite.getName()) + "}";
    }

    @Override
    public boolean handleResponse()
    {
        // A missing reply body counts as failure even when the superclass accepted the response.
        if (!super.handleResponse() || (null == responseTarget.response))
        {
            return false;
        }
        // The code has no setter, so the invite is written out, its c is replaced, and it is read
        // back.
        GJson json = new JsonValue(2);
        invite.toJson(json, 0);
        json.put("c", responseTarget.response.getString("code"));
        invite.fromJson(json);
        invite.setState(8);
        ticket.onEvent(context, 4, 65536, ticket);
        return true;
    }
}
