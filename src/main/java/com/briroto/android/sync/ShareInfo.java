package com.briroto.android.sync;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Read-only view of a share: owner, expiry, route, members, location, start time and title.
 */
public interface ShareInfo extends GCommon
{
    public Ticket getOwner();

    public boolean isExpired();

    public Invite getRoute();

    public GArray getMembers();

    public String getLocation();

    public long getStartTime();

    public String getTitle();
}
