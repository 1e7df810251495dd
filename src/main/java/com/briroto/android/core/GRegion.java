package com.briroto.android.core;

/**
 * A circle on the earth: centre in degrees and radius in metres.
 */
public interface GRegion extends GCommon
{
    public double getLatitude();

    public double getLongitude();

    public double getRadius();
}
