/*
 * One getter returns a Location fix on request; nothing registers for updates here.
 */
package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.Location;

/**
 * The device's current location.
 */
public interface LocationSource extends GCommon
{
    public Location getLocation();
}
