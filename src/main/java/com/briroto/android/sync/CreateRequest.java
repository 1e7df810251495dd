/*
 * Describes one outgoing request that creates a ticket at the users/self/create_request path. The
 * constructor fixes the request type and its sent, success and failure flag values, keeps the
 * ticket entry and the sender's invite, and calls init() only after every field is set. toJson
 * turns the ticket into a JSON body. send() prepares the ticket and stamps the sender on it before
 * handing over to the base class send.
 */
package com.briroto.android.sync;

class CreateRequest extends BaseRequest
{
    public CreateRequest(SyncContext owner, TicketEntry request, InviteData from)
    {
        this.entry = request;
        this.requestType = 4;
        // The three flags are consecutive single bits, 1<<17, 1<<18 and 1<<19, so none overlaps
        // another.
        this.sentFlag = 131072;
        this.successFlag = 262144;
        this.failureFlag = 524288;

        this.invite = from;
        this.owner = owner;
        this.message = from.getMessage();
        // The same ticket is held both in the base entry field and in this typed field, which
        // toJson and send read.
        this.request = request;

        // Finish setup with init
        init();
    }

    @Override
    public void writeTo(StringBuilder buf)
    {
        buf.append("users/self/create_request");
    }

    @Override
    public String toJson()
    {
        StringBuilder buf = new StringBuilder(256);

        buf.append('{');

        buf.append("\"duration\":");
        // Duration is always written first, so every later field can start with a comma and the
        // object is never empty; a duration of 30 with nothing else gives {"duration":30}.
        buf.append(request.getDuration());

        long val = request.getExpireTime();
        // An expire time of 0 leaves end_time out of the body.
        if (0 != val)
        {
            buf.append(",\"end_time\":");
            buf.append(val);
        }

        String str = request.getMessage();
        if (!com.briroto.android.hal.StringUtils.isEmpty(str))
        {
            buf.append(",\"message\":\"");
            buf.append(com.briroto.android.hal.StringUtils.escapeJson(str));
            buf.append('\"');
        }

        com.briroto.android.api.GPlace place = request.getDestination();
        // The destination object is written only when a place exists and reports a location, and
        // its name is added only when StringUtils.isEmpty says it is not empty.
        if ((null != place) && place.hasLocation())
        {
            buf.append(",\"destination\":{\"lat\":");
            buf.append(place.getLatitude());

            buf.append(",\"lng\":");
            buf.append(place.getLongitude());

            String name = place.getName();
            if (!com.briroto.android.hal.StringUtils.isEmpty(name))
            {
                buf.append(",\"name\":\"");
                buf.append(com.briroto.android.hal.StringUtils.escapeJson(name));
                buf.append('\"');

            }
            buf.append('}');
        }

        com.briroto.android.core.GArray invites = request.getInvites();
        if (invites.length() > 0)
        {
            // Only the first invite is added to the request
            com.briroto.android.api.Invite invite = (com.briroto.android.api.Invite)invites.at(0);
            buf.append(",\"recipient\":{\"type\":\"");
            // The recipient's address is always written, escaped, but its name is optional; an
            // empty invite list leaves recipient out entirely.
            buf.append(InviteData.typeName(invite.getType()));
            buf.append("\",\"address\":\"");
            buf.append(com.briroto.android.hal.StringUtils.escapeJson(invite.getAddress()));
            buf.append('\"');

            String name = invite.getName();
            if (!com.briroto.android.hal.StringUtils.isEmpty(name))
            {
                buf.append(",\"name\":\"");
                buf.append(com.briroto.android.hal.StringUtils.escapeJson(name));
                buf.append('\"');
            }

            buf.append('}');
        }

        buf.append('}');

        return buf.toString();
    }

    @Override
    public boolean send()
    {
        // The ticket is prepared and then given the sender, and both steps finish before the base
        // send runs.
        request.prepare();
        request.setFrom(invite);

        return super.send();
    }

    private TicketEntry request;
}
