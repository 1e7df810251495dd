package com.briroto.android.sync;

import com.briroto.android.core.Position;

/**
 * A named position: latitude, longitude, altitude, its accuracy and the source's name.
 */
class PositionImpl implements Position
{
    public PositionImpl(double latitude, double longitude, double altitude, double accuracy, String source)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.accuracy = accuracy;
        this.source = source;
    }

    final double latitude;
    final double longitude;
    final double altitude;
    final double accuracy;
    final String source;
}
