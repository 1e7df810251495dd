/*
 * Keeps a place's coordinates and name and converts them to and from JSON under lat, lng and name,
 * using NaN for any missing coordinate.
 */
package com.briroto.android.sync;

import com.briroto.android.api.GPlace;
import com.briroto.android.core.GJson;
import com.briroto.android.hal.StringUtils;

/**
 * A named place; a place without coordinates has NaN for both.
 */
class PlaceImpl implements StoredPlace
{
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    private String name;

    public PlaceImpl()
    {
    }

    public PlaceImpl(double latitude, double longitude, String name)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.name = name;
    }

    @Override public boolean hasLocation()  { return !Double.isNaN(latitude) && !Double.isNaN(longitude); }
    @Override public double getLatitude()   { return latitude; }
    @Override public double getLongitude()  { return longitude; }
    @Override public String getName()       { return name; }

    /**
     * No request is made for a place of its own.
     */
    @Override public Object getRequest()    { return null; }

    @Override
    public boolean isEqual(GPlace other)
    {
        return (null != other) && sameCoordinate(latitude, other.getLatitude()) && sameCoordinate(longitude, other.getLongitude())
            && StringUtils.isEqual(name, other.getName());
    }

    private static boolean sameCoordinate(double a, double b)
    {
        // NaN never equals itself, so without the isNaN test two places without coordinates could
        // never match; with it, two such places with the same name are equal.
        return (a == b) || (Double.isNaN(a) && Double.isNaN(b));
    }

    @Override
    public void fromJson(GJson json)
    {
        // A missing key is read as NaN instead of going through getDouble.
        latitude = (null == json.getObject("lat")) ? Double.NaN : json.getDouble("lat");
        longitude = (null == json.getObject("lng")) ? Double.NaN : json.getDouble("lng");
        name = json.getString("name");
    }

    @Override
    public void toJson(GJson json, int flags)
    {
        // A place with only one coordinate set counts as having no location, so neither coordinate
        // is written and both come back as NaN.
        if (hasLocation())
        {
            json.put("lat", latitude);
            json.put("lng", longitude);
        }
        InviteData.putString(json, "name", name);
    }
}
