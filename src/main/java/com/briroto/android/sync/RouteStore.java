package com.briroto.android.sync;

import com.briroto.android.api.Invite;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

public interface RouteStore extends GCommon
{
    public boolean containsRoute(Invite route);

    public void addRoute(Invite route);

    public void removeAt(int index);


    /**
     * Returns only the routes tied to one ticket id. getRoutes returns all of them.
     */
    public GArray findRoutes(String ticketId);

    public GArray getRoutes();

    public void start(TicketSource listener);

    public void stop();

    public void setActive(boolean isActive);
}
