/*
 * Keeps result sets in the order they were added and searches them for an item's id, returning the
 * first set that holds a match as a whole. A contacts lookup instead builds a new ContactSet,
 * starts the photo loader on it and returns it at once, before it is filled. start stores the
 * source that contacts lookups and ContactSet events use, and stop stops the loader and clears
 * that source.
 */
package com.briroto.android.sync;

import com.briroto.android.api.ServiceState;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.PhotoLoader;
import com.briroto.android.hal.PhotoLoaderListener;

/**
 * Result sets gathered from searches and lists; findItem looks a user (type 1) or a ticket (other
 * types) up by id among their items. Type 3 without an id asks for the device's contacts.
 */
class ItemCollectionImpl implements ItemCollection
{
    private final HalVector results = new HalVector();
    private PhotoLoader loader;
    private TicketSource source;
    private boolean active;

    public ItemCollectionImpl()
    {
    }

    @Override
    public void setPhotoLoader(PhotoLoader loader)
    {
        this.loader = loader;
    }

    @Override
    public void addResults(ResultSet results)
    {
        this.results.addElement(results);
    }

    @Override
    public void onStart()
    {
    }

    @Override
    public void onStop()
    {
    }

    @Override
    public void addItems(GArray items, ItemFactory factory)
    {
        // Every element is cast to ResultSet, so items may hold nothing else.
        for (int i = 0; i < items.length(); ++i)
        {
            addResults((ResultSet) items.at(i));
        }
    }

    @Override
    public ResultSet findItem(String id, int type)
    {
        // Needs start() with a SyncContext first, since the source is cast to one and supplies the
        // context and the scheduler.
        if ((null == id) && (3 == type))
        {
            // The photo loader (made on the hub unless one was set) reads the contacts, as sessions.
            SyncContext hub = (SyncContext) source;
            if (null == loader)
            {
                loader = CoreFactory.createPhotoLoader(hub, hub.getContextHolder().getContext());
            }
            ContactSet contacts = new ContactSet();
            loader.start(contacts, hub.getScheduler());
            return contacts;
        }
        for (int i = 0; i < results.size(); ++i)
        {
            ResultSet set = (ResultSet) results.elementAt(i);
            GArray items = set.getItems();
            for (int k = 0; k < items.length(); ++k)
            {
                Object item = items.at(k);
                // With type 1 only ServiceState items can match, otherwise only Tickets; any other
                // item yields a null id and never matches.
                String itemId = (1 == type) ? ((item instanceof ServiceState) ? ((ServiceState) item).getId() : null)
                    : ((item instanceof Ticket) ? ((Ticket) item).getId() : null);
                // A null id with a type other than 3 scans every set and returns null.
                if ((null != id) && id.equals(itemId))
                {
                    return set;
                }
            }
        }
        return null;
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public void start(TicketSource source)
    {
        this.source = source;
        onStart();
    }

    @Override
    public void setActive(boolean isActive)
    {
        active = isActive;
    }

    @Override
    public void stop()
    {
        if (null != loader)
        {
            loader.stop();
        }
        onStop();
        // The loader is stopped but kept, so a later contacts lookup reuses it.
        source = null;
    }

    @Override
    public void clear()
    {
        results.removeAllElements();
    }

    /**
     * The loader's contacts; its listeners hear 65539 with reason 1 once they are read.
     */
    private class ContactSet extends EventSource implements ResultSet, PhotoLoaderListener
    {
        /**
         * Both read the loader's current list on each call rather than holding one.
         */
        @Override public int getCount()     { return loader.getPhotos().size(); }
        @Override public GArray getItems()  { return loader.getPhotos(); }

        @Override
        public void onPhotosReady(PhotoLoader loaded)
        {
            onEvent(source, 65539, 1, null);
        }
    }
}
