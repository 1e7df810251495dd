package com.briroto.android.sync;

/**
 * The hub's sharing settings.
 */
public class SyncConfig
{
    private final boolean sharingSpeed;

    public SyncConfig(boolean sharingSpeed)
    {
        this.sharingSpeed = sharingSpeed;
    }

    /**
     * @return  whether uploaded locations carry their speed
     */
    public boolean isSharingSpeed()
    {
        return sharingSpeed;
    }
}
