/*
 * Receives the provider after each reload; its events come from getEvents().
 */
package com.briroto.android.hal;

public interface CalendarListener
{
    void onEventsLoaded(CalendarProvider provider);
}
