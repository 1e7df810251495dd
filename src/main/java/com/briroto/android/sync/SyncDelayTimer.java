package com.briroto.android.sync;

import com.briroto.android.hal.Platform;

/**
 * The client's clock kept in step with the server's: the offset of the last server time seen.
 */
class SyncDelayTimer
{
    private volatile long offset;
    private volatile long lastServerTime;

    public void setServerTime(long serverTime)
    {
        offset = serverTime - Platform.getTime();
        lastServerTime = serverTime;
    }

    /**
     * @return  the server's time now
     */
    public long getTime()
    {
        return Platform.getTime() + offset;
    }

    /**
     * @param   server  true: the server's time of its last answer; false: this device's
     * @return  when the server last answered (0 before any answer)
     */
    public long getSince(boolean server)
    {
        return (server || (0L == lastServerTime)) ? lastServerTime : lastServerTime - offset;
    }
}
