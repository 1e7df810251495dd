package com.briroto.android.sync;

import com.briroto.android.api.EventSink;

/**
 * The hub's event sink as the batches report to it.
 */
interface BatchState extends EventSink
{
    /**
     * @param   success     whether the last batch reached the server
     */
    public void setLastResult(boolean success);

    public void setEnabled(boolean enabled);

    public void setSuspended(boolean suspended);
}
