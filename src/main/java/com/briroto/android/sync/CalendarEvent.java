/*
 * Holds one calendar event's title, all-day flag, start time, location, organizer and attendee
 * array as fixed values read back through the ShareInfo getters. createTicket turns them into a
 * Ticket whose invites are the organizer followed by each attendee in array order.
 */
package com.briroto.android.sync;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;

public class CalendarEvent implements ShareInfo
{
    /**
     * Each argument is stored by reference without checks. attendees must be non-null, because
     * createTicket reads its length.
     */
    public CalendarEvent(String title, boolean allDay, long startTime,
        String location, Invite organizer, GArray attendees)
    {
        _title = title;
        _allDay = allDay;
        _startTime = startTime;
        _location = location;
        _organizer = organizer;
        _attendees = attendees;
    }

    // ShareInfo Interface //////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public String getTitle()
    {
        return _title;
    }

    @Override
    public boolean isAllDay()
    {
        return _allDay;
    }

    @Override
    public long getStartTime()
    {
        return _startTime;
    }

    @Override
    public String getLocation()
    {
        return _location;
    }

    @Override
    public Invite getOrganizer()
    {
        return _organizer;
    }

    @Override
    public GArray getAttendees()
    {
        return _attendees;
    }

    @Override
    public Ticket createTicket()
    {
        // Create ticket to add organizer and attendees too
        Ticket ticket = BrirotoFactory.createTicket(0, _title, null);

        // Add organizer
        ticket.addInvite(_organizer);

        // Add all attendees
        int numAttendees = _attendees.length();
        // The organizer is invited first, then the attendees from index 0 upward. With two
        // attendees, the ticket gets three addInvite calls.
        for (int i = 0; i < numAttendees; ++i)
        {
            // Each element is cast to Invite, so an element of any other type throws
            // ClassCastException here.
            ticket.addInvite((Invite)_attendees.at(i));
        }

        return ticket;
    }

    // Event parameters
    private String _title;
    private boolean _allDay;
    private long _startTime;
    private String _location;
    private Invite _organizer;
    private GArray _attendees;
}
