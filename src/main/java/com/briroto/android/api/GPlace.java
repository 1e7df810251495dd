/*
 * Adds a display name and an isEqual comparison to a point's coordinates.
 */
package com.briroto.android.api;

import com.briroto.android.core.GLatLng;

/**
 * A named place.
 */
public interface GPlace extends GLatLng
{
    public String getName();

    public boolean isEqual(GPlace other);
}
