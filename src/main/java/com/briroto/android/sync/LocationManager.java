package com.briroto.android.sync;

import com.briroto.android.core.Location;

/**
 * The device's own positions as the hub knows them.
 */
interface LocationManager
{
    /**
     * @return  the newest own location, or null
     */
    public Location getLastLocation();
}
