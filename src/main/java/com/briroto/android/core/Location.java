package com.briroto.android.core;

/**
 * A timed position fix. The optional values report NaN when the has-method says false.
 */
public interface Location extends GLatLng
{
    public long getTime();

    public boolean hasSpeed();

    public float getSpeed();

    public boolean hasBearing();

    public float getBearing();

    public boolean hasAltitude();

    public float getAltitude();

    public boolean hasAccuracy();

    public float getAccuracy();

    public boolean hasVerticalAccuracy();

    public float getVerticalAccuracy();

    /**
     * Whether the fix carries an uncertainty that is added to distances measured from it.
     */
    public boolean hasBias();

    public float getBias();

    /**
     * @return the distance in metres from this fix to the point
     */
    public double distanceTo(GLatLng point);

    /**
     * @return a copy that can be changed without changing this fix
     */
    public Location copy();
}
