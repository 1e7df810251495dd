package com.briroto.android.sync;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Descriptive data for a place: address parts, coordinates, phone, photos, links and categories.
 */
public interface PlaceInfo extends GCommon
{
    public String getAddress();

    public double getLatitude();

    public String getCountry();

    public String getTitle();

    public double getLongitude();

    public String getLocality();

    public String getPostalCode();

    public String getRegion();

    public String getPhoneNumber();

    public GArray getPhotos();

    public GArray getLinks();

    public GArray getCategories();
}
