package com.briroto.android.sync;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.Subscriber;

/**
 * A point the PointTracker waits on, with its readiness state. Scores are distances in metres
 * (plus bias); lower is better.
 */
class TrackedPoint implements Subscriber, GLatLng
{
    public TrackedPoint(double latitude, double longitude)
    {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    @Override public boolean hasLocation()  { return true; }
    @Override public double getLatitude()   { return mLatitude; }
    @Override public double getLongitude()  { return mLongitude; }

    float score = Float.MAX_VALUE;
    float bestScore = Float.MAX_VALUE;
    long deadline;
    boolean ready;
    /** When the score first reached each of the 8 quality levels; 0 while it is not there. */
    final long[] readyTimes = new long[8];
    boolean flushed;

    private final double mLatitude;
    private final double mLongitude;
}
