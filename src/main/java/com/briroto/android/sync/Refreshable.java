package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;

/**
 * A refreshable list of items.
 */
public interface Refreshable extends EventSink
{
    /**
     * Starts this object with the given source.
     *
     * @param   source      Source for this refreshable object.
     */
    public void start(
        final TicketSource source);

    /**
     * Stops this object.
     */
    public void stop();

    /**
     * Refreshes the list of items.
     */
    public void refresh();

    /**
     * Enables / disables this object.
     *
     * @param   isActive        true - ensure that the object is enabled / running.
     */
    public void setActive(
        boolean isActive);

    /**
     * Gets the list of received items.
     *
     * @return  List of items.
     */
    public GArray getItems();

    /**
     * @return how far back, in ms, the items reach
     */
    public long getPastWindow();

    /**
     * @return the shortest time, in ms, between two refreshes
     */
    public long getMinInterval();
}
