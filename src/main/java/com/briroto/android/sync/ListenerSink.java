package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A listener list that may be changed during dispatch. Adds and removes made while firing are
 * queued and applied after the loop.
 */
public class ListenerSink implements GCommon
{
    public ListenerSink(String name)
    {
        _name = name;
        _listeners = new HalVector();
        _firing = false;
        _pendingAdds = new HalVector();
        _pendingRemoves = new HalVector();
        _extras = new Hashtable();
    }

    private boolean addListenerCore(TicketListener listener)
    {
        // Is this listener already attached once?
        int hashCode = listener.hashCode();
        int size = _listeners.size();
        for (int i = 0; i < size; i++)
        {
            TicketListener l = (TicketListener) _listeners.elementAt(i);

            // Duplicates are detected by equals. The hashCode comparison only skips equals calls
            // for clearly different listeners. A duplicate is logged and returns false.
            if ((l.hashCode() == hashCode) && (l.equals(listener)))
            {
                ErrorReporter.log(4, "[CommonSink.addListenerCore] Trying to subscribe the same listener " + listener.toString() + " on " + _name);
                return false;
            }
        }

        _listeners.addElement(listener);
        return true;
    }

    public boolean addListener(TicketListener listener)
    {
        boolean bSuccess = false;

        if (null != listener)
        {
            // If attempting to add a listener during event dispatch, add to list of additions
            if (_firing)
            {
                // A queued add reports true even if it is later rejected as a duplicate.
                _pendingAdds.addElement(listener);
                bSuccess = true;
            }

            // Else directly add listener
            else
            {
                bSuccess = addListenerCore(listener);
            }
        }

        return bSuccess;
    }

    public boolean removeListener(TicketListener listener)
    {
        boolean bSuccess = false;

        if (null != listener)
        {
            // If attempting to remove a listener during event dispatch, add to list of removals
            if (_firing)
            {
                // A queued remove reports true even if the listener is not present.
                _pendingRemoves.addElement(listener);
                bSuccess = true;
            }

            // Else directly remove listener
            else
            {
                bSuccess = _listeners.removeElement(listener);
            }
        }

        return bSuccess;
    }

    public boolean removeAllListeners()
    {
        // If clearing listeners during event dispatch, mark all as to be removed
        if (_firing)
        {
            // Add all external listeners to remove set
            int listenerCount = _listeners.size();
            // Only listeners already in the list are queued. Ones added during the same dispatch
            // are still added afterwards.
            for (int k = 0; k < listenerCount; ++k)
            {
                // Add listener to removal list
                TicketListener listener = ((TicketListener)_listeners.elementAt(k));
                _pendingRemoves.addElement(listener);
            }
        }

        // Else clear out all listeners
        else
        {
            _listeners.removeAllElements();
        }

        return true;
    }

    public GArray getListeners()
    {
        // Returns the internal vector itself, so it reflects later adds and removes.
        return _listeners;
    }

    public void dispatchEvent(EventSink sink, TicketSource source, int sourceEvent, int extra, Object obj)
    {
        // Make sure there is at least one listener
        if (0 != _listeners.size())
        {
            // If not on the main thread, defer until later
            if (!source.getHandler().isHandlerThread())
            {
                ErrorReporter.log(1, "[CommonSink.eventsOccurred] Listener fired event on background " + StringUtils.toString(sourceEvent));
                // The event is posted to the source's handler and delivered later through
                // DeferredEvent, after events dispatched directly in the meantime.
                source.getHandler().post(new DeferredEvent(sink, source, sourceEvent, extra, obj));
            }

            // Else if a reentrant event happened, defer it until later
            else if (_firing)
            {
                ErrorReporter.log(1, "[CommonSink.eventsOccurred] Reentrant event was detected");
                source.getHandler().post(new DeferredEvent(sink, source, sourceEvent, extra, obj));
            }

            // Finally, can dispatch event
            else
            {
                fireEvent(source, sourceEvent, extra, obj);
            }
        }
    }

    public void fireEvent(TicketSource source, int sourceEvent, int extra, Object obj)
    {
        // Event are about to be fired, mark such
        _firing = true;

        // Fire event for all external listeners
        Enumeration e = _listeners.elements();
        while (e.hasMoreElements())
        {
            // Fire event
            TicketListener listener = (TicketListener)e.nextElement();
            listener.onEvent(source, sourceEvent, extra, obj);
        }

        // Event are no longer dispatching
        _firing = false;

        // If any listeners added during event dispatch, add them
        if (_pendingAdds.size() > 0)
        {
            e = _pendingAdds.elements();
            while (e.hasMoreElements())
            {
                addListenerCore((TicketListener) e.nextElement());
            }
            _pendingAdds.removeAllElements();
        }

        // If any listeners removed during event dispatch, remove them
        if (_pendingRemoves.size() > 0)
        {
            e = _pendingRemoves.elements();
            while (e.hasMoreElements())
            {
                TicketListener listener = (TicketListener) e.nextElement();
                _listeners.removeElement(listener);
            }
            _pendingRemoves.removeAllElements();
        }
    }

    //! Name used in log messages
    private String _name;

    //! What listeners are currently subscribed to these events.
    private HalVector _listeners;

    //! Is the object currently dispatching events
    private boolean _firing;

    //! Listeners that have been added while event dispatch was occurring
    private HalVector _pendingAdds;

    //! Listeners that have been removed while event dispatch was occurring
    private HalVector _pendingRemoves;

    //! Extra data map
    private Hashtable _extras;

    // Extras ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean hasExtra(long id)
    {
        // Keys are boxed longs, so lookups must use long ids as well.
        return _extras.containsKey(id);
    }

    public void putExtra(long id, Object obj)
    {
        _extras.put(id, obj);
    }

    public Object getExtra(long id)
    {
        return _extras.get(id);
    }

    public void removeExtra(long id)
    {
        _extras.remove(id);
    }

    public Enumeration extraKeys()
    {
        return _extras.keys();
    }

    public void copyExtras(EventSink dst)
    {
        // Entries are read from this sink's extras and stored in dst.
        Enumeration keys = extraKeys();
        while (keys.hasMoreElements())
        {
            Long key = (Long) keys.nextElement();
            dst.putExtra(key.longValue(), getExtra(key.longValue()));
        }
    }
}
