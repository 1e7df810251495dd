package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;

/**
 * Simple event source which forwards to a listener sink.
 */
class EventSource implements EventSink
{
    /**
     * Constructs an event source.
     */
    public EventSource()
    {
        // Create listener sink.
        _dispatcher = new ListenerSink("Event");
    }

    /**
     * Constructs an event source.
     *
     * @param   prefix  Name passed to the listener sink.
     */
    public EventSource(
        final String prefix)
    {
        // Create listener sink.
        _dispatcher = new ListenerSink(prefix);
    }

    /**
     * {@inheritDoc}
     */
    public boolean addListener(
        final TicketListener listener)
    {
        // Listener bookkeeping lives in the sink, and the result returned is the sink's own.
        return _dispatcher.addListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeListener(
        final TicketListener listener)
    {
        return _dispatcher.removeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeAllListeners()
    {
        return _dispatcher.removeAllListeners();
    }

    /**
     * {@inheritDoc}
     */
    public GArray getListeners()
    {
        return _dispatcher.getListeners();
    }

    /**
     * Dispatches with this source, passed through StringUtils.wrap, as the sender; source, type,
     * info and extra reach the listener sink unchanged.
     */
    public void onEvent(
        final TicketSource source,
        int type,
        int info,
        Object extra)
    {
        // Send event.
        _dispatcher.dispatchEvent((EventSink)this, source, type, info, extra);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasExtra(
        long key)
    {
        return _dispatcher.hasExtra(key);
    }

    /**
     * {@inheritDoc}
     */
    public void putExtra(
        long key,
        Object value)
    {
        _dispatcher.putExtra(key, value);
    }

    /**
     * {@inheritDoc}
     */
    public Object getExtra(
        long key)
    {
        return _dispatcher.getExtra(key);
    }

    /**
     * {@inheritDoc}
     */
    public void removeExtra(
        long key)
    {
        _dispatcher.removeExtra(key);
    }

    /**
     * {@inheritDoc}
     */
    public Enumeration extraKeys()
    {
        return _dispatcher.extraKeys();
    }

    /**
     * {@inheritDoc}
     */
    public void copyExtras(
        final EventSink target)
    {
        _dispatcher.copyExtras(target);
    }

    /**
     * Every listener and extra call delegates to this sink. It is set once in a constructor and
     * never replaced.
     */
    private ListenerSink _dispatcher;
}
