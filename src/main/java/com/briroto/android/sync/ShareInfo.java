package com.briroto.android.sync;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Read-only view of an event to share: its title, all-day flag, start time, location, organizer and
 * attendees, and the ticket made from it.
 */
public interface ShareInfo extends GCommon
{
    public Ticket createTicket();

    public boolean isAllDay();

    public Invite getOrganizer();

    public GArray getAttendees();

    public String getLocation();

    public long getStartTime();

    public String getTitle();
}
