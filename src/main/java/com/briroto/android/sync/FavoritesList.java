package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.Ticket;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.ContextHolder;

/**
 * Interface used to manage the list of persistent favorites and (optional)
 * destination ticket.
 */
public interface FavoritesList extends EventSink
{
    /**
     * Binds the list to an account. FavoritesManager opens its storage here, before loading or
     * saving.
     */
    public void attach(final ContextHolder account, final String accountId);

    public void setDestination(Ticket destination);

    public Ticket getDestination();

    public GArray getFavorites();

    public void addFavorite(Ticket ticket);

    public Ticket findFavorite(Ticket ticket);

    public void removeFavorite(Ticket ticket);

    /**
     * Removes by index into getFavorites(). moveFavorite also takes indices into that list.
     */
    public void removeAt(int pos);

    public void moveFavorite(int from, int to);

    public boolean containsFavorite(Ticket ticket);

    public void start(TicketSource listener);

    public void stop();

    public void setActive(boolean isActive);

    public void save();
}
