package com.briroto.android.sync;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * Descriptive data for a place: address parts, coordinates, phone types and numbers, and address lines.
 */
public interface PlaceInfo extends GCommon
{
    public String getAddress();

    public double getLatitude();

    public String getCountry();

    public String getTitle();

    public double getLongitude();

    public String getCity();

    public String getPostalCode();

    public String getRegion();

    public String getStreetAddress();

    public GArray getPhoneTypes();

    public GArray getPhoneNumbers();

    public GArray getAddressLines();
}
