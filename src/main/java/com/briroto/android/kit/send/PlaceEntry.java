/*
 * Copies a place's name and coordinates into fields and builds a new place from them in toPlace. A
 * place without a location gets NaN coordinates, which hasLocation reports as no location.
 */
package com.briroto.android.kit.send;

import com.briroto.android.api.GPlace;
import com.briroto.android.sync.CoreFactory;

/**
 * The destination of a share draft, editable until it is turned back into a place.
 */
public class PlaceEntry
{
    /**
     * Public and mutable, unlike name, which keeps the place's value.
     */
    public double latitude;
    public double longitude;
    private final String name;

    public PlaceEntry(GPlace place)
    {
        name = place.getName();
        latitude = place.hasLocation() ? place.getLatitude() : Double.NaN;
        longitude = place.hasLocation() ? place.getLongitude() : Double.NaN;
    }

    public boolean hasLocation()
    {
        return !Double.isNaN(latitude) && !Double.isNaN(longitude);
    }

    public String getName()
    {
        return name;
    }

    public GPlace toPlace()
    {
        return CoreFactory.createPlace(latitude, longitude, name);
    }
}
