package com.briroto.android.sync;

import com.briroto.android.api.TicketDetails;
import com.briroto.android.core.Location;
import com.briroto.android.hal.HalLinkedList;

/**
 * A writable extension of {@link com.briroto.android.api.TicketDetails}.
 */
public interface LocationSource extends Persistable, TicketDetails
{
    /**
     * Adds a location, with maxAccuracy given as the accuracy limit.
     */
    public boolean addLocation(Location location, long maxAccuracy);

    public void appendFrom(TicketDetails source, long time);

    public boolean trimBefore(long time, boolean isStart);

    /**
     * Start and end points are returned as linked lists.
     */
    public HalLinkedList getStartPoint();

    public void setLastLocation(Location location);

    public void setUpdateMode(int noUpdate);

    /**
     * Drops the locations older than maxAge before time.
     */
    public boolean trim(long time, boolean isStart, long maxAge);

    public HalLinkedList getEndPoint();

    public void setSource(int source);

    public int getSource();

    /**
     * Adds a location whatever its accuracy.
     */
    public void add(Location location);

    public int length();

    public HalLinkedList getLocations();

    /**
     * @return the length of the track in metres
     */
    public int getDistance();
}
