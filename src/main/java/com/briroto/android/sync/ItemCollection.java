package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.PhotoLoader;

/**
 * Interface used to describe a collection of items.
 */
public interface ItemCollection extends GCommon
{
    /**
     * Sets the loader used for item photos.
     */
    public void setPhotoLoader(final PhotoLoader loader);

    public void addResults(final ResultSet results);

    public void onStart();

    public void onStop();

    /**
     * Adds the given items, with the factory supplied for building entries.
     */
    public void addItems(GArray items, ItemFactory factory);

    /**
     * Finds the result set for the given id and type.
     *
     * @param   id      Id to search for.
     * @param   type    Type to search for.
     * @return  Matching result set.
     */
    public ResultSet findItem(
        final String id,
        final int type);

    public void refresh();

    /**
     * Starts the collection with the given ticket source. It is separate from the onStart hook.
     */
    public void start(final TicketSource source);

    /**
     * Enables / disables this object.
     *
     * @param   isActive        true - ensure that the object is enabled / running.
     */
    public void setActive(
        boolean isActive);

    /**
     * Stops this object.
     */
    public void stop();

    /**
     * Empties the collection.
     */
    public void clear();
}
