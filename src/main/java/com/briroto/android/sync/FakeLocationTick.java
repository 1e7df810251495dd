/*
 * Runnable that asks the fake location provider to emit its next position each time a scheduler
 * runs it.
 */
package com.briroto.android.sync;

/**
 * The fake provider's once-a-second tick.
 */
class FakeLocationTick implements Runnable
{
    public FakeLocationTick(FakeLocationProvider provider)
    {
        mProvider = provider;
    }

    @Override
    public void run()
    {
        mProvider.emitPosition();
    }

    private final FakeLocationProvider mProvider;
}
