package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.core.GArray;

/**
 * A set of items with a count.
 */
public interface ResultSet extends EventSink
{
    /**
     * Count reported for the set, kept apart from the item array.
     */
    public int getCount();

    public GArray getItems();
}
