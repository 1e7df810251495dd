/*
 * Base listener that registers itself with a TicketSource, its service state and that state's
 * observable. It turns selected events into send calls with code 1 or 2, but only while the
 * service state has an id. Subclasses override send, onAttach, onDetach and setActive, and
 * attach() must run before stop().
 */
package com.briroto.android.hal;

import com.briroto.android.api.ServiceState;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;

class ListenerBase implements TicketListener
{
    protected TicketSource briroto;
    protected ServiceState serviceState;

    //----------------------------------------------------------------------------------------
    // Life cycle
    //----------------------------------------------------------------------------------------

    public void attach(final TicketSource briroto)
    {
        this.briroto = briroto;
        // The same instance is registered on three sources, the ticket source, its service state
        // and that state's observable, and onAttach runs only after all three are in place.
        TicketListener listener = (TicketListener)this;
        briroto.addListener(listener);
        serviceState = briroto.getServiceManager().getServiceState();
        serviceState.addListener(listener);
        serviceState.getObservable().addListener(listener);
        onAttach();
    }

    public void stop()
    {
        // stop() requires a prior attach(), because briroto and serviceState are used without null
        // checks; onDetach runs before any listener is removed.
        onDetach();
        TicketListener listener = (TicketListener)this;
        briroto.removeListener(listener);
        serviceState.removeListener(listener);
        serviceState.getObservable().removeListener(listener);
        briroto = null;
    }

    /**
     * Empty hooks for subclasses to override; send receives the codes 1 and 2 chosen in onEvent.
     */
    public void setActive(final boolean isActive)
    {
    }

    public void onAttach()
    {
    }

    public void onDetach()
    {
    }

    public void send(final int ev)
    {
    }

    //----------------------------------------------------------------------------------------
    // Privates
    //----------------------------------------------------------------------------------------

    protected void sendIfActive(final int ev)
    {
        // Needs attach() to have run first, because serviceState is used without a null check;
        // while getId() is null, events are dropped.
        if (null != serviceState.getId())
        {
            send(ev);
        }
    }

    //----------------------------------------------------------------------------------------
    // TicketListener
    //----------------------------------------------------------------------------------------

    @Override
    public void onEvent(final TicketSource briroto, final int item, final int event, final Object obj)
    {
        switch (item)
        {
            case 1:
            {
                // On this bit the listener also subscribes to the ticket itself, even when the
                // validity and state check fails. On bit 0x40000 it sends 2 and then unsubscribes.
                if (0 != (event & 0x20000))
                {
                    Ticket ticket = (Ticket)obj;
                    if ((ticket.isValid()) && (0 != (ticket.getState() & 0x12)))
                    {
                        sendIfActive(2);
                    }

                    ticket.addListener((TicketListener)this);
                }
                else if (0 != (event & 0x40000))
                {
                    Ticket ticket = (Ticket)obj;
                    sendIfActive(2);
                    ticket.removeListener((TicketListener)this);
                }
                break;
            }
            case 3:
            {
                if (0 != (event & 1))
                {
                    sendIfActive(1);
                }
                break;
            }
            case 4:
            {
                Ticket ticket = (Ticket)obj;

                // The two bits are tested separately, so an event with both set on a valid ticket
                // calls sendIfActive(2) twice.
                if (0 != (event & 0x10) && ticket.isValid())
                {
                    sendIfActive(2);
                }
                if (0 != (event & 0x1000000) && ticket.isValid())
                {
                    sendIfActive(2);
                }
                break;
            }
            case 7:
                if (0 != (event & 1))
                {
                    sendIfActive(1);
                }
                break;
        }
    }
}
