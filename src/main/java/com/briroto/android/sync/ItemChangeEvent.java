package com.briroto.android.sync;

import com.briroto.android.hal.HalVector;

/**
 * The data of a ticket event that tells of added or removed data items.
 */
class ItemChangeEvent
{
    public final TicketEntry ticket;
    public final HalVector items;

    public ItemChangeEvent(TicketEntry ticket, HalVector items)
    {
        this.ticket = ticket;
        this.items = items;
    }
}
