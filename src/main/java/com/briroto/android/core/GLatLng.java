package com.briroto.android.core;

/**
 * A point on the earth, in degrees; hasLocation() tells whether it holds one.
 */
public interface GLatLng extends GCommon
{
    public boolean hasLocation();

    public double getLatitude();

    public double getLongitude();
}
