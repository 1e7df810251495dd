package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.ContextHolder;

/**
 * Interface used to manage a persistent list of names.
 */
public interface StoreList extends GCommon
{
    /**
     * Persistent list of names, looked up by name and removed by index.
     */
    public boolean contains(String name);

    public void removeAt(int index);

    public void add(String name);

    public GArray getItems();

    /**
     * Binds the list to an account for its persistent storage.
     */
    public void attach(final ContextHolder account, final String accountId);

    public void start(TicketSource listener);

    public void stop();

    public void setActive(boolean isActive);

    public void save();
}
