package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * The tickets known to a ticket source.
 */
public interface TicketRegistry extends GCommon
{
    public GArray getTickets();
}
