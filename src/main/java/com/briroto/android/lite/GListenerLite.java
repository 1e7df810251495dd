package com.briroto.android.lite;

/**
 * Receives the events of a lite ticket source.
 */
public interface GListenerLite
{
    public void eventsOccurred(GBrirotoLite source, int level, Object event, Object data);
}
