package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A member of a group, sharing through its ticket.
 */
public interface Member extends GCommon
{
    public Ticket getTicket();
}
