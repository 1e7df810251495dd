package com.briroto.android.sync;

import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GListenerLite;

/**
 * The lite face of a ticket source: it listens to the source and hands its events, as the lite
 * event bits, to the lite listeners (a ListenerList on the source's handler).
 */
class LiteWrapper implements GBrirotoLite, TicketListener
{
    private final TicketSource source;
    private final ListenerList listeners;

    public LiteWrapper(TicketSource source)
    {
        this.source = source;
        listeners = new ListenerList(source.getHandler());
        source.addListener(this);
    }

    @Override
    public boolean addListener(GListenerLite listener)
    {
        return listeners.addListener(listener);
    }

    @Override
    public boolean removeListener(GListenerLite listener)
    {
        return listeners.removeListener(listener);
    }

    /**
     * The source's events as lite bits, where the source gives them:
     * - 1, authentication error: event 1 with code 4 or 32, the errors that ServerPost.sessionFailed
     *   reports when the sign-up (4) or the log-in (32) fails; the source then stops.
     * - 2, synced with server: event 2, the source's Notifier raising what sync changed (2048
     *   locations posted, 32768 tickets updated from the server).
     * The other bits (4 ticket created, 8 expired, 0x10 removed, 0x200 invite updated) are the
     * tickets' own events (event 4 on each ticket, not on the source), so the source does not
     * give them. The source's code and data come along as the lite event and data.
     */
    @Override
    public void onEvent(TicketSource from, int type, int code, Object data)
    {
        int events = ((1 == type) && ((4 == code) || (32 == code))) ? 1 : ((2 == type) ? 2 : 0);
        if (0 != events)
        {
            listeners.eventsOccurred(this, events, Integer.valueOf(code), data);
        }
    }
}
