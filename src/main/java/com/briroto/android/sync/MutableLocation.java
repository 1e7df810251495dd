package com.briroto.android.sync;

import com.briroto.android.core.Location;

/**
 * A fix whose time can be changed, as Location.copy() gives it.
 */
interface MutableLocation extends Location
{
    public void setTime(long time);
}
