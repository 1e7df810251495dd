package com.briroto.android.lite;

/**
 * The lite view of a ticket source: its listeners hear its events as bits.
 */
public interface GBrirotoLite
{
    public boolean addListener(GListenerLite listener);

    public boolean removeListener(GListenerLite listener);
}
