/*
 * Keeps a set of listeners with no duplicates and passes each event to all of them on the
 * scheduler's handler thread. Calls from other threads, and events raised while a dispatch is
 * running, are posted as ListenerDispatch tasks instead of running inline. While a dispatch runs,
 * adds and removes wait in two side lists and are applied after the loop ends, so the vector is
 * never changed under its enumeration.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.Scheduler;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.lite.GBrirotoLite;
import com.briroto.android.lite.GListenerLite;

import java.util.Enumeration;

class ListenerList implements GCommon
{
    private Scheduler _scheduler;
    private HalVector _listeners;
    private boolean _dispatching;
    private HalVector _pendingAdds;
    private HalVector _pendingRemoves;

    public ListenerList(Scheduler scheduler)
    {
        _scheduler = scheduler;

        // Create the list that contains all listeners
        _listeners = new HalVector();
        _dispatching = false;

        // Create lists to manage pending listener additions and removals
        _pendingAdds = new HalVector();
        _pendingRemoves = new HalVector();
    }

    /**
     * Finds duplicates by comparing hash codes first and then equals, and returns false if an
     * equal listener is already present.
     */
    private boolean addListenerInternal(GListenerLite listener)
    {
        // Make sure it's not already in the list
        int hash = listener.hashCode();
        int count = _listeners.size();
        for (int i=0; i<count; ++i)
        {
            GListenerLite existing = (GListenerLite) _listeners.elementAt(i);
            if (existing.hashCode() == hash &&
                existing.equals(listener))
            {
                return false;
            }
        }

        _listeners.addElement(listener);

        return true;
    }

    public boolean addListener(GListenerLite listener)
    {
        boolean retVal = true;

        if (listener == null)
        {
            retVal = false;
        }
        else if (_dispatching)
        {
            // Returns true at once, because a duplicate is only filtered out when the queued add
            // is applied after the dispatch.
            _pendingAdds.addElement(listener);
        }
        else
        {
            retVal = addListenerInternal(listener);
        }
        return retVal;
    }

    public boolean removeListener(GListenerLite listener)
    {
        boolean retVal = true;

        if (listener == null)
        {
            retVal = false;
        }
        else if (_dispatching)
        {
            // Returns true even if the listener is not in the list, since the removal is deferred.
            _pendingRemoves.addElement(listener);
        }
        else
        {
            retVal = _listeners.removeElement(listener);
        }
        return retVal;
    }

    public boolean removeAllListeners()
    {
        if (_dispatching)
        {
            // Only listeners present now are queued for removal. Ones waiting in _pendingAdds are
            // still added after the dispatch, because adds are applied before removes.
            int listenerCount = _listeners.size();
            for (int i=0; i<listenerCount; ++i)
            {
                GListenerLite listener = (GListenerLite) _listeners.elementAt(i);
                _pendingRemoves.addElement(listener);
            }
        }
        else
        {
            _listeners.removeAllElements();
        }
        return true;
    }

    /**
     * Returns the live internal vector, not a snapshot.
     */
    public GArray getListeners()
    {
        // Return the listeners
        return _listeners;
    }

    public void eventsOccurred(GBrirotoLite emitter, int level, Object event, Object data)
    {
        if (_listeners.size() == 0)
        {
            return;
        }

        // Off the handler thread the event is always posted, so listeners are only ever called on
        // that thread.
        if (!_scheduler.isHandlerThread())
        {
            _scheduler.post(new ListenerDispatch(this, emitter, level, event, data));
        }
        else
        {
            // A listener raised this event during a dispatch. Posting it defers the event until
            // the current loop finishes instead of re-entering dispatchEvent.
            if (_dispatching)
            {
                _scheduler.post(new ListenerDispatch(this, emitter, level, event, data));
            }
            else
            {
                dispatchEvent(emitter, level, event, data);
            }
        }
    }

    /**
     * Forward the event on to all the listeners.
     *
     * @param   emitter         event emitter
     * @param   level           listener level
     * @param   event           event code that has occurred
     * @param   data            object containing any potential data
     *
     */
    public void dispatchEvent(GBrirotoLite emitter, int level, Object event, Object data)
    {
        _dispatching = true;

        for (Enumeration e = _listeners.elements(); e.hasMoreElements(); )
        {
            GListenerLite listener = (GListenerLite) e.nextElement();
            listener.eventsOccurred(emitter, level, event, data);
        }

        _dispatching = false;

        // Adds are applied before removes, so a listener that was both added and removed during
        // one dispatch ends up absent, whatever order the two calls came in.
        if (_pendingAdds.size() > 0)
        {
            for (Enumeration e = _pendingAdds.elements(); e.hasMoreElements(); )
            {
                GListenerLite listener = (GListenerLite) e.nextElement();
                addListenerInternal(listener);
            }
            _pendingAdds.removeAllElements();
        }

        if (_pendingRemoves.size() > 0)
        {
            for (Enumeration e = _pendingRemoves.elements(); e.hasMoreElements(); )
            {
                GListenerLite listener = (GListenerLite) e.nextElement();
                _listeners.removeElement(listener);
            }
            _pendingRemoves.removeAllElements();
        }
    }
}
