package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GJson;
import com.briroto.android.hal.ContextHolder;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

import java.util.Enumeration;

/**
 * Class which manages a list of favorites.
 */
class FavoritesManager implements FavoritesList
{
    /**
     * Constructs a favorites manager.
     */
    public FavoritesManager()
    {
        // Initialize members.
        _storage = new StateStore();
        _dispatcher = new ListenerSink("FavoritesManager");
    }

    /**
     * {@inheritDoc}
     */
    public void attach(
        final ContextHolder account,
        final String accountId)
    {
        // Save off values.
        _account = account;
        // The store is opened under the name favorites_v2. loadFavorites and save both use it.
        _accountId = accountId;

        // Initialize storage.
        _storage.start(_account, _accountId, null, "favorites_v2");
    }

    /**
     * {@inheritDoc}
     */
    public void setDestination(
        final Ticket destination)
    {
        // Check if we need to load.
        if (_favorites == null)
        {
            // Loading can restore a saved destination, so loading after this assignment could
            // overwrite it. Loading first keeps the new value.
            loadFavorites();
        }

        // Save off value.
        _destinationTicket = destination;
    }

    /**
     * {@inheritDoc}
     */
    public Ticket getDestination()
    {
        // Check if we need to load.
        if (_favorites == null)
        {
            // The destination is only restored from storage by loadFavorites, so load before
            // reading it.
            loadFavorites();
        }

        // Return stored value.
        return _destinationTicket;
    }

    /**
     * {@inheritDoc}
     */
    public GArray getFavorites()
    {
        // Check if we need to load.
        if (_favorites == null)
        {
            // Returns the same vector this manager changes, not a copy, so callers see later
            // edits.
            loadFavorites();
        }

        // Dump contents.
        return _favorites;
    }

    /**
     * {@inheritDoc}
     */
    public void addFavorite(
        final Ticket favorite)
    {
        // Null is ignored. Duplicates are not checked, so adding an equal ticket twice stores two
        // entries.
        if (favorite != null)
        {
            // Check if we need to load.
            if (_favorites == null)
            {
                loadFavorites();
            }

            // Create a copy of the ticket.
            TicketEntry ticket = (TicketEntry)favorite;
            // A copy is stored so later changes to the caller's ticket leave the favorite alone.
            // The name is then set on the copy explicitly.
            TicketEntry newTicket = ticket.copy();

            // Copy over the name.
            newTicket.setName(ticket.getName());

            // Add new favorite to beginning of list.
            _favorites.insertElementAt(newTicket, 0);

            // If we're running, post updated list.
            if (_listener != null)
            {
                // Post updated list.
                onEvent(_listener, 65542, 1, newTicket);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Ticket findFavorite(
        final Ticket favorite)
    {
        // Sanity.
        if (favorite != null)
        {
            // Check if we need to load.
            if (_favorites == null)
            {
                loadFavorites();
            }

            // Loop through favorites looking for a match.
            for (int i = 0, size = _favorites.length(); i < size; ++i)
            {
                Ticket ticket = (Ticket)_favorites.elementAt(i);
                // Matches by isEqual, not by reference, and returns the stored entry rather than
                // the argument.
                if (ticket.isEqual(favorite) == true)
                {
                    return ticket;
                }
            }
        }
        // Null input and no match both give null.
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public boolean containsFavorite(
        final Ticket favorite)
    {
        return (findFavorite(favorite) != null);
    }

    /**
     * {@inheritDoc}
     */
    public void removeFavorite(
        final Ticket favorite)
    {
        // Sanity.
        if (favorite != null)
        {
            // Check if we need to load.
            if (_favorites == null)
            {
                loadFavorites();
            }

            // Loop through favorites.
            for (int i = 0, size = _favorites.length(); i < size; ++i)
            {
                // Check for a match.
                Ticket ticket = (Ticket)_favorites.elementAt(i);
                // Only the first equal entry is removed. The loop breaks right after, so the
                // shifted indices are never read.
                if (ticket.isEqual(favorite) == true)
                {
                    // Remove the matching ticket.
                    _favorites.removeElementAt(i);

                    // If we're running, post updated list.
                    if (_listener != null)
                    {
                        // Post updated list.
                        onEvent(_listener, 65542, 2, ticket);
                    }
                    break;
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void removeAt(
        int pos)
    {
        // Check if we need to load.
        if (_favorites == null)
        {
            loadFavorites();
        }

        // Sanity.
        if (pos < _favorites.length())
        {
            // Remove specified favorite.
            Ticket removed = (Ticket)_favorites.elementAt(pos);
            // Only positions below the current length get here. Values at or above it do nothing.
            _favorites.removeElementAt(pos);

            // If we're running, post updated list.
            if (_listener != null)
            {
                onEvent(_listener, 65542, 2, removed);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void moveFavorite(
        int from,
        int to)
    {
        // Check if we need to load.
        if (_favorites == null)
        {
            loadFavorites();
        }

        // Sanity
        int size = _favorites.length();
        // Needs at least two items and two distinct indices below size. Example: [A,B,C] moving
        // from 0 to 2 removes A to give [B,C], then inserts at 2 to give [B,C,A].
        if ((size >= 2) && (from < size) && (to < size) && (from != to))
        {
            // Get old favorite and remove from list.
            Ticket moved = (Ticket)_favorites.elementAt(from);
            _favorites.removeElementAt(from);

            // Add ticket at new spot.
            _favorites.insertElementAt(moved, to);

            // If we're running, post updated list.
            if (_listener != null)
            {
                // A move sends no ticket and uses info 4. Adds send info 1 and removals info 2,
                // each with the ticket involved.
                onEvent(_listener, 65542, 4, null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void start(
        final TicketSource listener)
    {
        // Save value.
        _listener = (SyncContext)listener;
    }

    /**
     * {@inheritDoc}
     */
    public void stop()
    {
        // Save modifications.
        if (_favorites != null)
        {
            // Saves only once the list is loaded; if nothing was loaded, nothing could have
            // changed.
            save();
        }

        // Stop helpers.
        _storage.stop();

        // Clear values.
        _listener = null;
    }

    /**
     * {@inheritDoc}
     */
    public void setActive(boolean isActive)
    {
        // Check if we're becoming inactive.
        if ((isActive == false) && (_favorites != null))
        {
            // Save modifications.
            save();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void save()
    {
        // Check if we need to load.
        if (_favorites == null)
        {
            loadFavorites();
        }

        // Prepare json.
        GJson json = new JsonValue(2);

        // Save destination if we've got it.
        if (_destinationTicket != null)
        {
            // Create json from ticket.
            TicketEntry ticket = (TicketEntry)_destinationTicket;
            // The destination is written under key dr, the same key loadFavorites reads.
            JsonValue drJson = new JsonValue(2);
            ticket.toJson(drJson, 0);
            json.putObject("dr", drJson);

            // Check for a request.
            PlaceImpl dest = (PlaceImpl)_destinationTicket.getDestination();
            if (dest != null)
            {
                SyncRequest request = (SyncRequest)dest.getRequest();
                // The destination's request is stored only while started, since the request store
                // comes from the listener.
                if ((request != null) && (_listener != null))
                {
                    _listener.getRequestManager().submit(request, request.getUrl());
                }
            }
        }

        // Fill in list of favorites.
        int size = _favorites.length();
        // Favorites are written in list order under favs, so a reload restores the same order.
        GJson favs = new JsonValue(1);
        for (int i = 0; i < size; ++i)
        {
            // Create json object from this ticket.
            TicketEntry ticket = (TicketEntry)_favorites.elementAt(i);
            JsonValue obj = new JsonValue(2);
            ticket.toJson(obj, 0);
            favs.addObject(obj);
        }
        json.putObject("favs", favs);

        // Save data.
        _storage.save(json);
    }

    /**
     * {@inheritDoc}
     */
    public boolean addListener(
        final TicketListener listener)
    {
        return _dispatcher.addListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeListener(
        final TicketListener listener)
    {
        return _dispatcher.removeListener(listener);
    }

    /**
     * {@inheritDoc}
     */
    public boolean removeAllListeners()
    {
        return _dispatcher.removeAllListeners();
    }

    /**
     * {@inheritDoc}
     */
    public GArray getListeners()
    {
        return _dispatcher.getListeners();
    }

    public void onEvent(
        final TicketSource source,
        int type,
        int info,
        Object extra)
    {
        // Send event.
        _dispatcher.dispatchEvent((EventSink)this, source, type, info, extra);
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasExtra(
        long key)
    {
        return _dispatcher.hasExtra(key);
    }

    /**
     * {@inheritDoc}
     */
    public void putExtra(
        long key,
        Object value)
    {
        _dispatcher.putExtra(key, value);
    }

    /**
     * {@inheritDoc}
     */
    public Object getExtra(
        long key)
    {
        return _dispatcher.getExtra(key);
    }

    /**
     * {@inheritDoc}
     */
    public void removeExtra(
        long key)
    {
        _dispatcher.removeExtra(key);
    }

    /**
     * {@inheritDoc}
     */
    public Enumeration extraKeys()
    {
        return _dispatcher.extraKeys();
    }

    /**
     * {@inheritDoc}
     */
    public void copyExtras(
        final EventSink target)
    {
        _dispatcher.copyExtras(target);
    }

    /**
     * Always installs a new vector, even when nothing is stored, so _favorites is non-null
     * afterwards. A missing dr key leaves the current destination untouched.
     */
    private void loadFavorites()
    {
        // Prepare
        _favorites = new HalVector();

        // Check for json.
        GJson obj = _storage.load();
        if (obj != null)
        {
            // Check if we've got a saved destination.
            GJson destinationJson = obj.getObject("dr");
            if (destinationJson != null)
            {
                TicketEntry ticket = new TicketImpl(false);
                ticket.fromJson(destinationJson);
                _destinationTicket = ticket;
            }

            // Loop through saved favorites.
            _favorites.removeAllElements();
            // A missing favs key leaves the list empty.
            GJson favs = obj.getObject("favs");
            if (favs != null)
            {
                for (int i = 0, size = favs.size(); i < size; ++i)
                {
                    // Create ticket from json.
                    GJson ticketJson = favs.getObjectAt(i);
                    // Each entry is rebuilt as TicketImpl(false) and filled from its stored JSON.
                    TicketEntry ticket = new TicketImpl(false);
                    ticket.fromJson(ticketJson);
                    _favorites.addElement(ticket);
                }
            }
        }
    }

    /**
     * Null until first loaded. Each public accessor loads it on demand.
     */
    private HalVector _favorites;
    private Ticket _destinationTicket;

    private StateStore _storage;
    private ListenerSink _dispatcher;

    /**
     * Set by start() and cleared by stop(). List-change events are only sent while it is non-null.
     */
    private SyncContext _listener;
    private ContextHolder _account;
    private String _accountId;
}
