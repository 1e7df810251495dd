/*
 * Keeps a ticket's points in a single linked list, oldest first, and hands that same list out as
 * all points, start points and end points. Points come in through add, addLocation,
 * setLastLocation and appendFrom, which differ in what they accept; trim and trimBefore drop old
 * ones, and getDistance sums the legs between neighbours. fromJson and toJson store each point as
 * eight values in a fixed order, the same order both directions use.
 */
package com.briroto.android.sync;

import com.briroto.android.api.TicketDetails;
import com.briroto.android.core.GJson;
import com.briroto.android.core.GList;
import com.briroto.android.core.Location;
import com.briroto.android.hal.HalLinkedList;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * A track: its locations in one list, oldest first. The start and end point lists are that list.
 */
class Track implements LocationSource
{
    private HalLinkedList locations = new HalLinkedList();
    private int source;
    private int updateMode;

    @Override
    public void add(Location location)
    {
        // Adds with no checks of time or accuracy; the other entry points filter before calling
        // here.
        locations.addLast(location);
    }

    @Override
    public boolean addLocation(Location location, long maxAccuracy)
    {
        // Only a fix that reports an accuracy worse than the limit is refused, e.g. 50 against 30
        // is rejected; a fix without accuracy is always kept.
        if (location.hasAccuracy() && (location.getAccuracy() > maxAccuracy))
        {
            return false;
        }
        add(location);
        return true;
    }

    @Override
    public void setLastLocation(Location location)
    {
        // A fix no newer than the last point takes its place.
        if (!locations.isEmpty() && (((Location) locations.getLast()).getTime() >= location.getTime()))
        {
            // e.g. with the last point at 5000, a fix at 5000 or 4000 replaces it, while one at
            // 6000 is appended.
            locations.removeLast();
        }
        add(location);
    }

    @Override
    public void appendFrom(TicketDetails source, long time)
    {
        // Adds the source's points after this track's last point, up to the given time.
        long last = locations.isEmpty() ? Long.MIN_VALUE : ((Location) locations.getLast()).getTime();
        // With the last point at 100 and a cut-off of 200, source points at 90, 100, 150 and 300
        // add only 150; on an empty track every point up to the cut-off is taken.
        for (Enumeration e = source.getLocations().elements(); e.hasMoreElements(); )
        {
            Location location = (Location) e.nextElement();
            if ((location.getTime() > last) && (location.getTime() <= time))
            {
                add(location);
            }
        }
    }

    /**
     * Drops the points older than time; the single list trims the same way whichever end isStart
     * names.
     * @return whether any point was dropped
     */
    @Override
    public boolean trimBefore(long time, boolean isStart)
    {
        // The whole list is scanned, not just its head, so an old point anywhere is removed.
        boolean trimmed = false;
        for (Iterator i = locations.iterator(); i.hasNext(); )
        {
            if (((Location) i.next()).getTime() < time)
            {
                i.remove();
                trimmed = true;
            }
        }
        return trimmed;
    }

    @Override
    public boolean trim(long time, boolean isStart, long maxAge)
    {
        // The cut-off is time minus maxAge, e.g. time 10000 and maxAge 3000 drop points before
        // 7000.
        return trimBefore(time - maxAge, isStart);
    }

    @Override
    public int length()
    {
        return locations.size();
    }

    @Override
    public HalLinkedList getLocations()
    {
        return locations;
    }

    @Override
    public HalLinkedList getStartPoint()
    {
        // The same list as getLocations and getEndPoint, so changes through one are seen through
        // all three.
        return locations;
    }

    @Override
    public HalLinkedList getEndPoint()
    {
        return locations;
    }

    /**
     * @return the length of the track in whole metres
     */
    @Override
    public int getDistance()
    {
        // Legs are summed in list order and the total truncated, so an empty or one-point track
        // gives 0 and 12.9 metres gives 12.
        double distance = 0.0;
        Location previous = null;
        for (Enumeration e = locations.elements(); e.hasMoreElements(); )
        {
            Location location = (Location) e.nextElement();
            if (null != previous)
            {
                distance += previous.distanceTo(location);
            }
            previous = location;
        }
        return (int) distance;
    }

    @Override
    public void setUpdateMode(int mode)
    {
        updateMode = mode;
    }

    @Override
    public void setSource(int source)
    {
        this.source = source;
    }

    @Override
    public int getSource()
    {
        return source;
    }

    @Override
    public void fromJson(GJson json)
    {
        source = (int) json.getLong("src");
        updateMode = (int) json.getLong("mode");
        // A new list replaces the old, so a list handed out before is not changed by reading.
        locations = new HalLinkedList();
        GJson points = json.getObject("pts");
        int count = (null == points) ? 0 : points.size();
        for (int i = 0; i < count; ++i)
        {
            GJson p = points.getObjectAt(i);
            // Order is time, latitude, longitude, speed, bearing, altitude, accuracy and vertical
            // accuracy, matching toJson; points built by TicketRequest fill the last five with
            // NaN.
            add(new LocationFix(p.getLong(0), p.getDouble(1), p.getDouble(2), (float) p.getDouble(3),
                                (float) p.getDouble(4), (float) p.getDouble(5), (float) p.getDouble(6),
                                (float) p.getDouble(7)));
        }
    }

    @Override
    public void toJson(GJson json, int flags)
    {
        json.put("src", (long) source);
        json.put("mode", (long) updateMode);
        GJson points = new JsonValue(1);
        for (Enumeration e = locations.elements(); e.hasMoreElements(); )
        {
            Location l = (Location) e.nextElement();
            GJson p = new JsonValue(1);
            // Each point goes out as an eight-value array in the order fromJson reads.
            p.pushLong(l.getTime());
            p.pushDouble(l.getLatitude());
            p.pushDouble(l.getLongitude());
            p.pushDouble(l.getSpeed());
            p.pushDouble(l.getBearing());
            p.pushDouble(l.getAltitude());
            p.pushDouble(l.getAccuracy());
            p.pushDouble(l.getVerticalAccuracy());
            points.addObject(p);
        }
        json.putObject("pts", points);
    }
}
