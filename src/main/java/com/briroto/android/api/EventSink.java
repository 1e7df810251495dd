package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

import java.util.Enumeration;

/**
 * Holds listeners and extras, and hands the events it gets in onEvent on to its listeners.
 */
public interface EventSink extends GCommon, TicketListener
{
    public boolean addListener(TicketListener listener);

    public boolean removeListener(TicketListener listener);

    public boolean removeAllListeners();

    public GArray getListeners();

    public boolean hasExtra(long key);

    public void putExtra(long key, Object value);

    public Object getExtra(long key);

    public void removeExtra(long key);

    public Enumeration extraKeys();

    /**
     * Copies this sink's extras into the given one.
     */
    public void copyExtras(EventSink target);
}
