package com.briroto.android.sync;

import com.briroto.android.api.GPlace;

/**
 * Most-recently-used list of places, newest at index 0. It is stored under "places_v2" and only
 * loaded the first time it is accessed.
 */
class PlaceStoreImpl implements PlaceStore
{
    private com.briroto.android.hal.HalVector places;
    private com.briroto.android.hal.ContextHolder storage;
    private String storageKey;
    private SyncContext owner;
    private StateStore persister;

    public PlaceStoreImpl()
    {
        persister = new StateStore();
    }

    /* PlaceStore implementation. */
    @Override
    public void attach(com.briroto.android.hal.ContextHolder storage, String storageKey)
    {
        this.storage = storage;
        this.storageKey = storageKey;
        // attach() only starts the persister. Nothing is read until the list is first needed.
        persister.start(this.storage, this.storageKey, null, "places_v2");
    }

    @Override
    public void start(com.briroto.android.api.TicketSource owner)
    {
        this.owner = (SyncContext)owner;
    }

    @Override
    public void stop()
    {
        // Always save before shutting down
        if (null != places)
        {
           // Only runs once the list has been loaded: if nothing was loaded, nothing could have
           // changed.
           save();
        }
        // Shutdown persister
        persister.stop();
        owner = null;
    }

    @Override
    public void setActive(boolean active)
    {
        if (!active)
        {
            // Always save if not active
            if (null != places)
            {
                save();
            }
        }
    }

    @Override
    public com.briroto.android.core.GArray getPlaces()
    {
        if (null == places)
        {
            loadPlaces();
        }
        return places;
    }

    @Override
    public void addPlace(com.briroto.android.api.GPlace place)
    {
        // Check if we have a valid place
        if (null != place)
        {
            // Check if places array initialized
            if (null == places)
            {
                loadPlaces();
            }

            // See if the place is already known
            if (!promotePlace(place))
            {
                // It's new so place it at the top of the list
                places.insertElementAt(place, 0);

                // Hand the place's request to the owner
                SyncRequest req = (SyncRequest)((StoredPlace)place).getRequest();
                // Only a place new to the list has its request submitted, and only while an owner
                // is set, which is after start() and before stop(). The cast requires every
                // added place to be a StoredPlace.
                if ((null != req) && (null != owner))
                {
                    owner.getRequestManager().submit(req, req.getUrl());
                }
            }
        }
    }

    @Override
    public boolean containsPlace(com.briroto.android.api.GPlace place)
    {
        boolean ret = false;

        // Check if we have a valid place
        if (null != place)
        {
            // Check if places array initialized
            if (null == places)
            {
                loadPlaces();
            }

            // Loop through and look for match
            int length = places.length();
            for (int ii = 0; ii < length; ++ii)
            {
                // Check for match
                GPlace temp = (GPlace)places.elementAt(ii);
                if (temp.isEqual(place))
                {
                    ret = true;
                    break;
                }
            }
        }
        return ret;
    }

    @Override
    public void removeAt(int index)
    {
        // Check if places array initialized
        if (null == places)
        {
            loadPlaces();
        }
        // Check if index is valid and remove
        if (index < places.length())
        {
            // An index at or past the end is ignored.
            places.removeElementAt(index);
        }
    }

    /* Internal utilities. */
    public boolean promotePlace(com.briroto.android.api.GPlace place)
    {
        // Expects the list to be loaded already, and addPlace() loads it first. Returns false when
        // there is no match or the place is null. On a match the list length stays the same.
        boolean ret = false;

        // Check if we have a valid place
        if (null != place)
        {
            // Loop through and look for match
            int length = places.length();
            for (int ii = 0; ii < length; ++ii)
            {
                // Check for match
                GPlace temp = (GPlace)places.elementAt(ii);
                if (temp.isEqual(place))
                {
                    // Match found
                    ret = true;

                    // Promote match to top of list
                    if (0 != ii)
                    {
                        // A match at index 0 is already at the top and is left where it is.
                        places.removeElementAt(ii);
                        places.insertElementAt(temp, 0);
                    }
                    break;
                }
            }
        }
        return ret;
    }

    private void loadPlaces()
    {
        // Allocate vector
        places = new com.briroto.android.hal.HalVector();

        // Check if data was present
        com.briroto.android.core.GJson place_list = persister.load();
        // The list is allocated before loading, so an empty or missing store still leaves a
        // non-null list and is not read again.
        if (place_list != null)
        {
            // Clear places and add each stored place to it
            places.removeAllElements();

            com.briroto.android.core.GJson entries = place_list.getObject("pls");
            if (null != entries)
            {
                int count = entries.size();
                for (int ii = 0; ii < count; ++ii)
                {
                    com.briroto.android.core.GJson entry = entries.getObjectAt(ii);

                    StoredPlace place = new PlaceImpl();
                    place.fromJson(entry);

                    // Entries are appended in stored order, so the most recent place is still at
                    // index 0 after loading.
                    places.addElement(place);
                }
            }
        }
    }

    @Override
    public void save()
    {
        // Check if places array initialized
        if (null == places)
        {
            loadPlaces();
        }

        // Map value
        com.briroto.android.core.GJson place_list = new JsonValue(2);

        // Store at most 128 places
        int count = places.length();
        // Because the newest places come first, the cap drops the oldest. For example, with 130
        // places only the first 128 are written, and the two oldest are gone after the next load.
        if (count > 128)
        {
            count = 128;
        }

        // Array value
        com.briroto.android.core.GJson entries = new JsonValue(1);
        for (int ii=0;ii<count;ii++)
        {
            StoredPlace place = (StoredPlace)places.elementAt(ii);

            JsonValue entry = new JsonValue( 2 );
            place.toJson(entry, 0);
            entries.addObject(entry);
        }
        place_list.putObject("pls", entries);
        persister.save(place_list);
    }
}
