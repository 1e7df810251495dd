package com.briroto.android.sync;

/**
 * A list of calendar events (CalendarEvent). No member is called on it.
 */
public interface EventList
{
}
