package com.briroto.android.sync;

import com.briroto.android.core.GJson;

/**
 * Fetches a shared ticket through its invite code (invites/CODE?since=T) and hands the answer,
 * as a TicketUpdate, to applyUpdate; onFailure and onTimeout when it failed or was dropped.
 */
abstract class TicketRequest extends ServerRequest
{
    /** The answer of the server, with the ticket it carried. */
    static class Reply extends UploadResponse
    {
        public TicketUpdate ticketUpdate;
    }

    protected final SyncContext syncContext;
    protected final Reply reply = new Reply();
    protected long lastRefresh;
    private final String code;
    private final UserEntry user;
    private final int state;
    private final TicketEntry ticket;

    /**
     * @param   user    the entry to fill with the owner, or null for a new one
     * @param   state   the state the fetched ticket starts in, or 0 for an active one
     * @param   ticket  the ticket to fill, or null for a new one
     */
    public TicketRequest(SyncContext context, String code, UserEntry user, int state, TicketEntry ticket)
    {
        this.syncContext = context;
        this.code = code;
        this.user = user;
        this.state = state;
        this.ticket = ticket;
        responseTarget = reply;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, "invites/" + code + "?since=" + lastRefresh, token);
    }

    public boolean isCancelable()
    {
        return true;
    }

    @Override
    public boolean handleResponse()
    {
        if (!super.handleResponse() || (null == reply.response))
        {
            return onFailure();
        }
        GJson answer = reply.response;
        GJson t = (null != answer.getObject("ticket")) ? answer.getObject("ticket") : answer;
        TicketUpdate update = new TicketUpdate();
        update.user = (null != user) ? user : new DefaultUserEntry();
        GJson owner = answer.getObject("user");
        update.user.setId((null != owner) ? owner.getString("id") : t.getString("owner"));
        update.ticket = (null != ticket) ? ticket : new TicketImpl(false);
        update.ticket.fromJson(toTicketJson(t, update, code, state));
        update.ticket.setLastPoll(t.getLong("last_refresh"));
        reply.ticketUpdate = update;
        return applyUpdate();
    }

    /**
     * The server's ticket in the form TicketImpl keeps: fields, track (microdegrees) and invites.
     * update learns what the answer set or cleared; code gives the ticket's id, if known.
     */
    static GJson toTicketJson(GJson t, TicketUpdate update, String code, int state)
    {
        GJson json = new JsonValue(2);
        json.put("id", t.getString("id"));
        json.put("tid", IdParser.parse(code));
        json.put("owner", t.getString("owner"));
        json.put("st", (long) ((0 != state) ? state : 0x10));
        json.put("start", t.getLong("start_time"));
        json.put("exp", t.getLong("end_time"));
        GJson data = t.getObject("data");
        for (int i = 0, n = (null == data) ? 0 : data.size(); i < n; ++i)
        {
            GJson entry = data.getObjectAt(i);
            GJson v = entry.getObject("v");
            boolean cleared = (null == v) || v.isNullValue();
            if (0L != entry.getLong("pid"))
            {
                continue;
            }
            switch (entry.getString("n"))
            {
            case "message":
                update.messageSet = true;
                json.put("msg", cleared ? null : v.getString());
                break;
            case "destination":
                update.destinationSet = true;
                if (!cleared)
                {
                    json.putObject("dest", v);
                }
                break;
            case "route":
                update.routeCleared = cleared;
                break;
            default:
                break;
            }
        }
        GJson points = new JsonValue(1);
        GJson locations = t.getObject("locations");
        for (int i = 0, n = (null == locations) ? 0 : locations.size(); i < n; ++i)
        {
            GJson p = locations.getObjectAt(i);
            GJson point = new JsonValue(1);
            point.pushLong(p.getLong(0));
            point.pushDouble(p.getLong(1) / 1e6);
            point.pushDouble(p.getLong(2) / 1e6);
            for (int k = 0; k < 5; ++k)
            {
                point.pushDouble(Double.NaN);
            }
            points.addObject(point);
        }
        GJson track = new JsonValue(2);
        track.putObject("pts", points);
        json.putObject("loc", track);
        GJson invites = new JsonValue(1);
        GJson list = t.getObject("invites");
        for (int i = 0, n = (null == list) ? 0 : list.size(); i < n; ++i)
        {
            GJson from = list.getObjectAt(i);
            GJson invite = new JsonValue(2);
            invite.put("t", from.getLong("type"));
            invite.put("a", from.getString("address"));
            invite.put("n", from.getString("name"));
            invite.put("c", from.getString("code"));
            invites.addObject(invite);
        }
        update.invitesReplaced = true;
        json.putObject("inv", invites);
        return json;
    }

    @Override
    public void cancel()
    {
        if (isCancelable())
        {
            onTimeout();
        }
    }

    protected abstract boolean applyUpdate();

    protected boolean onFailure()
    {
        return false;
    }

    protected boolean onTimeout()
    {
        return false;
    }

    protected boolean completeUpdate()
    {
        return false;
    }
}
