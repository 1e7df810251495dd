package com.briroto.android.sync;

import com.briroto.android.hal.Platform;

/**
 * The client's clock kept in step with the server's: the offset of the last server time seen.
 */
class SyncDelayTimer
{
    private volatile long offset;

    public void setServerTime(long serverTime)
    {
        offset = serverTime - Platform.getTime();
    }

    /**
     * @return  the server's time now
     */
    public long getTime()
    {
        return Platform.getTime() + offset;
    }
}
