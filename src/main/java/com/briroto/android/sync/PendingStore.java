package com.briroto.android.sync;

import com.briroto.android.hal.ContextHolder;

/**
 * Location points kept for upload across starts. Points left from an earlier run are stale once
 * the queue in memory has emptied: needsReset tells of them, reset drops them.
 */
public class PendingStore
{
    private final StateStore store = new StateStore();

    public PendingStore(ContextHolder holder, String accountId)
    {
        store.start(holder, accountId, null, "pending");
    }

    public boolean needsReset()
    {
        return null != store.load();
    }

    public void reset()
    {
        store.remove();
    }
}
