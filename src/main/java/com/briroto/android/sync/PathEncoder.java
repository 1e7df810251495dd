/*
 * Encodes a route's locations in order, writing each point as its latitude and longitude change
 * from the point before; the first point is measured from zero.
 */
package com.briroto.android.sync;

import java.util.Enumeration;

import com.briroto.android.api.TicketDetails;
import com.briroto.android.core.Location;

/**
 * Writes a route's points as an encoded polyline (deltas of 1e-5 degrees, 5 bits a character).
 */
final class PathEncoder
{
    private PathEncoder()
    {
    }

    static String encode(TicketDetails route)
    {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (Enumeration e = ((LocationSource) route).getLocations().elements(); e.hasMoreElements(); )
        {
            Location l = (Location) e.nextElement();
            long lat = Math.round(l.getLatitude() * 1e5);
            long lng = Math.round(l.getLongitude() * 1e5);
            append(out, lat - lastLat);
            append(out, lng - lastLng);
            lastLat = lat;
            lastLng = lng;
        }
        return out.toString();
    }

    private static void append(StringBuilder out, long delta)
    {
        // Shifting left and inverting negatives folds the sign into bit 0: delta 1 becomes 2,
        // written as 'A', and delta -1 becomes 1, written as '@'.
        long v = (delta < 0) ? ~(delta << 1) : (delta << 1);
        while (v >= 0x20)
        {
            // Delta 17 gives 34: chunk 2 with the continue bit 0x20 makes 'a', then 1 makes '@',
            // giving "a@".
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }
}
