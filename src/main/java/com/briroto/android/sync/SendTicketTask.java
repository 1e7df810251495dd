package com.briroto.android.sync;

import com.briroto.android.core.GJson;

/**
 * Answers a ticket request: posts the entry ({t, pid: ticket id, n: code, v: parameters}) to the
 * request's data.
 */
class SendTicketTask extends PostEntry
{
    public SendTicketTask(SyncContext context, String requestId, GJson entry)
    {
        super(context, requestId, wrap(entry));
    }

    private static GJson wrap(GJson entry)
    {
        GJson list = new JsonValue(1);
        list.addObject(entry);
        return list;
    }
}
