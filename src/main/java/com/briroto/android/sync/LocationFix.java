/*
 * Holds one fix whose fields are all final except the time, which setTime may change. copy builds
 * a separate fix with the same values, so setting the copy's time leaves this one alone.
 * distanceTo measures from this fix's coordinates with the platform's Location.distanceBetween.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.Location;

/**
 * A position fix. Optional values that are NaN count as missing; the accuracy radius is the bias
 * that distances measured from the fix carry.
 */
class LocationFix implements MutableLocation
{
    public LocationFix(long time, double latitude, double longitude, float speed, float bearing,
                       float altitude, float accuracy, float verticalAccuracy)
    {
        mTime = time;
        mLatitude = latitude;
        mLongitude = longitude;
        mSpeed = speed;
        mBearing = bearing;
        mAltitude = altitude;
        mAccuracy = accuracy;
        mVerticalAccuracy = verticalAccuracy;
    }

    @Override public long getTime()                { return mTime; }
    @Override public void setTime(long time)       { mTime = time; }
    @Override public double getLatitude()          { return mLatitude; }
    @Override public double getLongitude()         { return mLongitude; }
    @Override public float getSpeed()              { return mSpeed; }
    @Override public float getBearing()            { return mBearing; }
    @Override public float getAltitude()           { return mAltitude; }
    @Override public float getAccuracy()           { return mAccuracy; }
    @Override public float getVerticalAccuracy()   { return mVerticalAccuracy; }
    /**
     * A fix with accuracy 5 reports bias 5; with a NaN accuracy, hasBias is false.
     */
    @Override public float getBias()               { return mAccuracy; }

    /**
     * Both coordinates must be set: a NaN latitude or a NaN longitude alone makes hasLocation
     * false.
     */
    @Override public boolean hasLocation()         { return !Double.isNaN(mLatitude) && !Double.isNaN(mLongitude); }
    @Override public boolean hasSpeed()            { return !Float.isNaN(mSpeed); }
    @Override public boolean hasBearing()          { return !Float.isNaN(mBearing); }
    @Override public boolean hasAltitude()         { return !Float.isNaN(mAltitude); }
    @Override public boolean hasAccuracy()         { return !Float.isNaN(mAccuracy); }
    @Override public boolean hasVerticalAccuracy() { return !Float.isNaN(mVerticalAccuracy); }
    @Override public boolean hasBias()             { return hasAccuracy(); }

    @Override
    public double distanceTo(GLatLng point)
    {
        // distanceBetween writes the distance in meters into the first array slot, so a
        // one-element array is enough here.
        float[] result = new float[1];
        android.location.Location.distanceBetween(mLatitude, mLongitude, point.getLatitude(), point.getLongitude(), result);
        return result[0];
    }

    @Override
    public Location copy()
    {
        return new LocationFix(mTime, mLatitude, mLongitude, mSpeed, mBearing, mAltitude, mAccuracy, mVerticalAccuracy);
    }

    /**
     * The time is the only field that is not final, so setTime can restamp a fix or its copy.
     */
    private long mTime;
    private final double mLatitude;
    private final double mLongitude;
    private final float mSpeed;
    private final float mBearing;
    private final float mAltitude;
    private final float mAccuracy;
    private final float mVerticalAccuracy;
}
