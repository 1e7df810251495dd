/*
 * Keeps a cached list of calendar events for the sync context and tells listeners when a fresh
 * list arrives. start builds a calendar provider from the context's platform context and hands it
 * this object as the load callback, along with the context's handler. stop drops the provider and
 * the context. getItems and refresh ask the provider to reload, and onEventsLoaded stores the
 * loaded list, stamps the time and fires event 65541 through a ListenerSink named Calendar.
 * Listener and extras calls are forwarded to that sink.
 */
package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.CalendarListener;
import com.briroto.android.hal.CalendarProvider;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.Platform;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;

class CalendarMonitor implements Refreshable, CalendarListener
{
    public CalendarMonitor()
    {
        // Starting with an empty vector gives getItems a list to return before the first load.
        _events = new HalVector();
        // A zero stamp makes the first getItems after start ask for a reload, since the current
        // time minus 0 exceeds 600000.
        _lastRefresh = 0;
        _sink = new ListenerSink("Calendar");
    }

    // Refreshable Interface ////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void start(TicketSource context)
    {
        // The cast requires a SyncContext, and any other TicketSource throws ClassCastException.
        _context = (SyncContext)context;
        _provider = HalFactory.createCalendarProvider(_context.getContextHolder().getContext());
        _provider.start(asProvider(), _context.getHandler());
    }

    @Override
    public void stop()
    {
        // stop must follow start, because _provider is used here without a null check.
        _provider.stop();
        _provider = null;
        _context = null;
    }

    @Override
    public void setActive(boolean isActive)
    {
        // Clear timestamp if inactive to force refresh on 'active'
        if (!isActive)
        {
            // Zeroing the stamp makes the next getItems reload, whatever the age of the last load.
            _lastRefresh = 0;
        }
    }

    @Override
    public GArray getItems()
    {
        // If not refreshed for a while, refresh now
        if ((null != _context) && ((Platform.getTime() - _lastRefresh) > 600000L))
        {
            _provider.refresh();
        }
        return _events;
    }

    @Override
    public long getPastWindow()
    {
        return 57600000L;
    }

    @Override
    public long getMinInterval()
    {
        return 3600000L;
    }

    @Override
    public void refresh()
    {
        // Reload calendar items
        if (null != _context)
        {
            // After stop, _context is null, so refresh does nothing.
            _provider.refresh();
        }
    }

    // CalendarListener Interface ///////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onEventsLoaded(CalendarProvider calendarEvents)
    {
        // Save off events, mark last refresh time, and fire items change event
        if ((null != _context) && (_context.isStarted()))
        {
            _events = calendarEvents.getEvents();
            _lastRefresh = Platform.getTime();
            // The context is passed as the event source and this monitor as the event object.
            onEvent(_context, 65541, 1, asListener());
        }
    }

    // Listener management //////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean addListener(TicketListener listener)
    {
        return _sink.addListener(listener);
    }

    @Override
    public boolean removeListener(TicketListener listener)
    {
        return _sink.removeListener(listener);
    }

    @Override
    public boolean removeAllListeners()
    {
        return _sink.removeAllListeners();
    }

    @Override
    public GArray getListeners()
    {
        return _sink.getListeners();
    }

    // TicketListener Interface /////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onEvent(TicketSource source, int sourceEvent, int extra, Object obj)
    {
        _sink.dispatchEvent(asListener(), source, sourceEvent, extra, obj);
    }

    // Extras ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public boolean hasExtra(long id)
    {
        return _sink.hasExtra(id);
    }

    @Override
    public void putExtra(long id, Object obj)
    {
        _sink.putExtra(id, obj);
    }

    @Override
    public Object getExtra(long id)
    {
        return _sink.getExtra(id);
    }

    @Override
    public void removeExtra(long id)
    {
        _sink.removeExtra(id);
    }

    @Override
    public Enumeration extraKeys()
    {
        return _sink.extraKeys();
    }

    @Override
    public void copyExtras(EventSink dst)
    {
        _sink.copyExtras(dst);
    }

    private Refreshable asListener()
    {
        return (Refreshable) this;
    }

    private CalendarListener asProvider()
    {
        return (CalendarListener) this;
    }

    // Private members
    private SyncContext _context;
    private CalendarProvider _provider;
    private long _lastRefresh;
    private HalVector _events;
    private ListenerSink _sink;
}
