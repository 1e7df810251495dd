package com.briroto.android.sync;

import com.briroto.android.hal.HalVector;

public interface Request extends ResultSet
{
    /**
     * Ends the request as failed, with its tasks and a fail code.
     */
    public void fail(final HalVector tasks, int failCode);

    public void complete(final HalVector tasks);

    public void abort();
}
