package com.briroto.android.core;

/**
 * Done listener of an observable: told when the device enters or leaves one of its regions.
 */
public interface GObservableListener
{
    public void onRegionChanged(GRegion region, boolean entering);
}
