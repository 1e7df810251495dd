/*
 * Holds one place from a search reply and builds its display text lazily on first call. getTitle
 * falls back to the coordinates or "no name" when no title was given. getAddressLines builds lines
 * from street, city, region and postal code when no lines were supplied. getAddress joins those
 * lines with newlines and caches the result in formattedAddress. The fields are public, and the
 * derived values are not rebuilt when those fields change later.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

class SearchResult implements PlaceInfo
{
    /**
     * Any of the strings or vectors may be null; the getters cope with the title, the address
     * fields and the address lines being missing.
     */
    public SearchResult(double latitude, double longitude, String title,
                        String street_address, String city, String region, String postal_code, String country, String url,
                        HalVector phone_types, HalVector phone_numbers, HalVector address_lines)
    {
        this.latitude = latitude;
        this.longitude = longitude;
        this.title = title;
        this.streetAddress = street_address;
        this.city = city;
        this.region = region;
        this.postalCode = postal_code;
        this.country = country;
        this.url = url;
        this.phoneTypes = phone_types;
        this.phoneNumbers = phone_numbers;
        this.addressLines = address_lines;

        // Null marks the joined address as not built yet.
        this.formattedAddress = null;
    }

    @Override
    public double getLatitude()
    {
        return this.latitude;
    }

    @Override
    public double getLongitude()
    {
        return this.longitude;
    }

    @Override
    public String getTitle()
    {
        // An empty title is replaced once and kept; 48.5 and 2.25 give "48.5, 2.25", but if either
        // coordinate is exactly 0.0 the title becomes "no name".
        if (StringUtils.isEmpty(this.title))
        {
            StringBuilder result = new StringBuilder(64);
            if ((0.0 != this.latitude) && (0.0 != this.longitude))
            {
                result.append(this.latitude);
                result.append(", ");
                result.append(this.longitude);
            } else {
                result.append("no name");
            }
            this.title = result.toString();
        }
        return this.title;
    }

    @Override
    public String getStreetAddress()
    {
        return this.streetAddress;
    }

    @Override
    public String getCity()
    {
        return this.city;
    }

    @Override
    public String getRegion()
    {
        return this.region;
    }

    @Override
    public String getPostalCode()
    {
        return this.postalCode;
    }

    @Override
    public String getCountry()
    {
        return this.country;
    }

    @Override
    public String getAddress()
    {
        // Built once; later changes to the lines or fields do not change the cached text.
        if (null == this.formattedAddress)
        {
            // getAddressLines always returns a vector, never null.
            GArray lines = this.getAddressLines();
            int count = lines.length();
            StringBuilder tmp = new StringBuilder(256);
            for (int i=0; i<count; ++i)
            {
                String line = (String)lines.at(i);
                // Empty lines are skipped, and a newline goes only between kept lines.
                if (!StringUtils.isEmpty(line))
                {
                    if (tmp.length() > 0)
                    {
                        tmp.append('\n');
                    }
                    tmp.append(line);
                }
            }
            this.formattedAddress = tmp.toString();
        }
        return this.formattedAddress;
    }

    @Override
    public GArray getPhoneTypes()
    {
        return this.phoneTypes;
    }

    @Override
    public GArray getPhoneNumbers()
    {
        return this.phoneNumbers;
    }

    @Override
    public GArray getAddressLines()
    {
        // A null or empty vector is replaced with built lines; street "1 Main St", city
        // "Springfield", no region, postal "12345" give "1 Main St" and "Springfield, 12345".
        if ((null == this.addressLines) || (this.addressLines.size() <= 0))
        {
            this.addressLines = new HalVector();
            if (!StringUtils.isEmpty(this.streetAddress))
            {
                this.addressLines.addElement(this.streetAddress);
            }
            if (!StringUtils.isEmpty(this.city) || !StringUtils.isEmpty(this.region) || !StringUtils.isEmpty(this.postalCode))
            {
                StringBuilder tmp = new StringBuilder(256);
                if(!StringUtils.isEmpty(this.city))
                {
                    tmp.append(this.city);
                }
                if(!StringUtils.isEmpty(this.region))
                {
                    if(!StringUtils.isEmpty(this.city))
                    {
                        tmp.append(", ");
                    }
                    tmp.append(this.region);
                }
                if(!StringUtils.isEmpty(this.postalCode))
                {
                    // The comma before the postal code is added only if city or region came before
                    // it.
                    if(!StringUtils.isEmpty(this.city) || !StringUtils.isEmpty(this.region))
                    {
                        tmp.append(", ");
                    }
                    tmp.append(this.postalCode);
                }
                if (tmp.length() > 0)
                {
                    this.addressLines.addElement(tmp.toString());
                }
            }
        }
        return this.addressLines;
    }

    public double latitude;
    public double longitude;
    public String title;
    public String streetAddress;
    public String city;
    public String region;
    public String postalCode;
    public String country;
    public String url;

    /**
     * Index-aligned with phoneNumbers and null when the reply had no phone entries.
     */
    public HalVector phoneTypes;
    public HalVector phoneNumbers;
    public HalVector addressLines;

    public String formattedAddress;
}
