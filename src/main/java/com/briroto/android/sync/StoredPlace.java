package com.briroto.android.sync;

import com.briroto.android.api.GPlace;

/**
 * A place kept in a store, with the request that goes with it.
 */
public interface StoredPlace extends GPlace, Persistable
{
    /**
     * @return the place's pending request, or null
     */
    public Object getRequest();
}
