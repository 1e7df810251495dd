package com.briroto.android.sync;

/**
 * The credential source on devices without account support: it has none, so the caller signs up.
 */
class LegacyAppendTask implements AppendTask
{
    public LegacyAppendTask()
    {
    }

    @Override
    public void setListener(PostListener listener)
    {
    }

    @Override
    public boolean send(String apiKey)
    {
        return false;
    }

    @Override
    public void cancel()
    {
    }
}
