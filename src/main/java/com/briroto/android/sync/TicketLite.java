package com.briroto.android.sync;

import com.briroto.android.api.Ticket;
import com.briroto.android.lite.GTicketLite;

interface TicketLite extends Transformer, GTicketLite
{
    /**
     * Returns the full ticket behind this lightweight view.
     */
    public Ticket getTicket();
}
