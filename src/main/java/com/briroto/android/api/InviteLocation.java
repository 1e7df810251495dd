package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Where an invite's location comes from: a user's state and its ticket.
 */
public interface InviteLocation extends GCommon
{
    public ServiceState getServiceState();

    public Ticket getTicket();
}
