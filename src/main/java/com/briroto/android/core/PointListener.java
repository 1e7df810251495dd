package com.briroto.android.core;

/**
 * Told when a tracked point is ready.
 */
public interface PointListener
{
    public void onPointReady(Subscriber point);
}
