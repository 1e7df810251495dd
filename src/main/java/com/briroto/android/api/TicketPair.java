package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A user and one of its tickets.
 */
public interface TicketPair extends GCommon
{
    public ServiceState getUser();

    public Ticket getEntry();
}
