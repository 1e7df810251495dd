package com.briroto.android.sync;

import com.briroto.android.core.GJson;
import com.briroto.android.json.JsonBuilder;
import com.briroto.android.json.JsonTreeBuilder;

/**
 * Reads one ticket of a ticket list as the server sends it. Made and pushed on the parser as the
 * ticket's object opens, it builds that object, pops itself at its end and fills ticket through
 * TicketRequest's reading. A ticket with no end time, or one still ahead, is active; latestTime is
 * the server's time of the ticket (last_refresh), from which the next fetch may go on.
 */
class TicketFetch extends JsonTreeBuilder
{
    public final TicketEntry ticket = new TicketImpl(false);
    public long latestTime;

    public TicketFetch(JsonBuilder runner)
    {
        super(runner, 1);
        // The ticket's object opened before this was pushed.
        startObject(1);
    }

    @Override
    public boolean endObject(int depth)
    {
        boolean more = super.endObject(depth);
        if (1 == depth)
        {
            GJson json = root();
            ticket.fromJson(TicketRequest.toTicketJson(json, new TicketUpdate(), null, 0));
            latestTime = json.getLong("last_refresh");
            ticket.setLastPoll(latestTime);
            long end = ticket.getExpireTime();
            ticket.setActive((0L == end) || (end >= System.currentTimeMillis()));
        }
        return more;
    }
}
