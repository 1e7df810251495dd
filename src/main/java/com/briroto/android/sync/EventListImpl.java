/*
 * Empty EventList implementation with no fields and a constructor that does nothing.
 */
package com.briroto.android.sync;

class EventListImpl implements EventList
{
    public EventListImpl()
    {
    }
}
