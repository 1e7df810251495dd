package com.briroto.android.kit.send;

/**
 * Whether the GPS and network location providers are switched on, and whether the device has them.
 */
public class LocationProviders
{
    public boolean gpsEnabled;
    public boolean gpsAvailable;
    public boolean networkEnabled;
    public boolean networkAvailable;
}
