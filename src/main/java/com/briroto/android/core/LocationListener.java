package com.briroto.android.core;

/**
 * Receives the fixes of a location provider.
 */
public interface LocationListener
{
    public void locationChanged(Location location);
}
