/*
 * Builds a POST whose path is the ticket's append_data and whose body is the entries as JSON; the
 * base class reads and applies the reply.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GJson;
import com.briroto.android.json.JsonUtil;

/**
 * Posts a ticket's entries ({t, pid, n, v} each) to the server.
 */
class PostEntry extends ServerRequest
{
    private final String ticketId;
    private final GJson entries;

    public PostEntry(SyncContext context, String ticketId, GJson entries)
    {
        this.ticketId = ticketId;
        this.entries = entries;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        // With ticketId t1 and token T the URL ends in tickets/t1/append_data?oauth_token=T, using
        // '?' since the path has none.
        return address(base, "tickets/" + ticketId + "/append_data", token);
    }

    @Override
    public String buildLocationsJson()
    {
        return JsonUtil.serialize(entries);
    }
}
