package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.HalVector;

/**
 * Callbacks of a batch: done (with the requests to send again), aborted or failed (with the
 * requests not done), and the access token it was sent with refused.
 */
public interface ListStateListener extends GCommon
{
    public void batchCompleted(final HalVector saved);

    public void batchAborted(final HalVector saved);

    public void tokenInvalidated(String expiredToken);
}
