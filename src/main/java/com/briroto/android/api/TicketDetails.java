package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GList;

/**
 * The track of a ticket.
 */
public interface TicketDetails extends GCommon
{
    /**
     * @return the locations, oldest first
     */
    public GList getLocations();
}
