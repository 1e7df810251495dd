/*
 * Adds, moves and removes favorites for one account and sets a destination, recording the
 * listener's change codes. It then stops and reloads a new manager for the same account to check
 * the stored order, names and destination. A manager for a different account checks that storage
 * is kept per account.
 */
package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.GArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FavoritesTest
{
    /**
     * Builds a ticket with its place at 59, 18, named after the message. Later calls build fresh
     * tickets with the same values, so removing and finding a favorite must match by content, not
     * by identity.
     */
    private static TicketEntry ticket(int duration, String message)
    {
        return (TicketEntry) BrirotoFactory.createTicket(duration, message, new PlaceImpl(59, 18, message));
    }

    @Test
    public void favoritesAndDestinationPersistedAndRestoredInOrder()
    {
        SyncContext hub = FakeHub.create(true, null);
        FavoritesManager favorites = new FavoritesManager();
        favorites.attach(hub.getContextHolder(), "me@example.org");
        favorites.start(hub);
        List<Integer> changes = new ArrayList<>();
        // The listener is added before any change, so it sees every code from the calls that
        // follow.
        favorites.addListener((source, type, code, data) -> changes.add(code));
        TicketEntry home = ticket(10, "home");
        home.setName("Home");
        favorites.addFavorite(home);
        favorites.addFavorite(ticket(20, "work"));
        favorites.addFavorite(ticket(30, "gym"));
        // A favorite is a copy: later changes to the caller's ticket leave it alone.
        home.setMessage("changed");
        // After this move and the removal below, the order left is home then gym, as the reload
        // confirms.
        favorites.moveFavorite(0, 2);
        favorites.removeFavorite(ticket(20, "work"));
        favorites.setDestination(ticket(5, "dest"));
        // The six calls above produce only five codes: 1 three times, then 4, then 2.
        assertEquals(Arrays.asList(1, 1, 1, 4, 2), changes);
        favorites.stop();

        FavoritesManager reloaded = new FavoritesManager();
        reloaded.attach(hub.getContextHolder(), "me@example.org");
        GArray list = reloaded.getFavorites();
        assertEquals(2, list.length());
        // The message is still "home" although the caller's ticket was changed to "changed", so
        // the stored favorite was a copy.
        assertEquals("home", ((Ticket) list.at(0)).getMessage());
        assertEquals("Home", ((TicketEntry) list.at(0)).getName());
        assertEquals("gym", ((Ticket) list.at(1)).getMessage());
        assertTrue(reloaded.containsFavorite(ticket(30, "gym")));
        assertFalse(reloaded.containsFavorite(ticket(20, "work")));
        // The destination ticket's place is named "dest" by the helper, and it survives the
        // reload.
        assertEquals("dest", reloaded.getDestination().getDestination().getName());

        FavoritesManager other = new FavoritesManager();
        other.attach(hub.getContextHolder(), "you@example.org");
        assertEquals(0, other.getFavorites().length());
        assertNull(other.getDestination());
    }
}
