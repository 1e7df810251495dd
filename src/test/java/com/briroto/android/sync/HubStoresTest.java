/*
 * Runs a local SyncServer with two accounts and points the client at it through the
 * briroto.serverUrl system property before logging in. One group of tests covers the place
 * history: a posted destination is recorded, a repeated place moves to the top, the list is cut to
 * 128 on reload, and a place without coordinates is kept once. Another covers the user store: the
 * selection order, priorities, sorting and pausing, what a reload restores, and that logging in as
 * a different account drops the stored selection.
 */
package com.briroto.android.sync;

import static com.briroto.android.sync.TicketShareTest.await;
import static com.briroto.android.sync.TicketShareTest.logIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.ServiceState;
import com.briroto.android.core.GArray;
import com.briroto.server.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The recent places and the user list that a hub made by CoreFactory keeps on the device.
 */
@RunWith(RobolectricTestRunner.class)
public class HubStoresTest
{
    private SyncServer server;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the server pick a free port, which getPort reads back to build the URL.
        server = new SyncServer(0);
        server.addAccount("ann", "secret");
        server.addAccount("bob", "hidden");
        // The property must be set before logIn, because the hub built there reads the server
        // address.
        System.setProperty("briroto.serverUrl", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stop()
    {
        server.stop();
        // Cleared so that later tests do not reach a stopped server.
        System.clearProperty("briroto.serverUrl");
    }

    @Test
    public void recentPlacesPersistedCappedAndRestoredInOrder() throws Exception
    {
        SyncContext ann = logIn("ann", "secret");
        GPlace office = CoreFactory.createPlace(59.33, 18.06, "Office");
        TicketEntry ticket = CoreFactory.createTicketBuilder(false);
        ticket.setId("t1");
        ticket.setPlace(office);
        ann.getSessionInfo().postTicket(ticket);
        // A posted destination is recorded.
        await(() -> ann.getPlaceHistory().containsPlace(office));
        // Together with the office, these 130 places make 131 in memory; the cap of 128 shows only
        // after the reload.
        for (int i = 0; i < 130; ++i)
        {
            ann.getPlaceHistory().addPlace(CoreFactory.createPlace(i, i, "P" + i));
        }
        // A known place moves to the top instead of being added again.
        ann.getPlaceHistory().addPlace(CoreFactory.createPlace(59.33, 18.06, "Office"));
        assertEquals(131, ann.getPlaceHistory().getPlaces().length());
        ann.stop();

        SyncContext again = logIn("ann", "secret");
        GArray places = again.getPlaceHistory().getPlaces();
        // After the reload the list holds Office, then P129 down to P3. That is 1 + 127 = 128
        // places, so P2, P1 and P0 are dropped and the last entry has latitude 3.0.
        assertEquals(128, places.length());
        assertEquals("Office", ((GPlace) places.at(0)).getName());
        assertEquals("P129", ((GPlace) places.at(1)).getName());
        assertEquals(3.0, ((GPlace) places.at(127)).getLatitude(), 0);
        again.stop();
    }

    @Test
    public void aPlaceWithoutCoordinatesIsRecordedOnce() throws Exception
    {
        SyncContext ann = logIn("ann", "secret");
        // NaN never compares equal to itself, yet the second "Home" still adds no entry.
        ann.getPlaceHistory().addPlace(CoreFactory.createPlace(Double.NaN, Double.NaN, "Home"));
        ann.getPlaceHistory().addPlace(CoreFactory.createPlace(Double.NaN, Double.NaN, "Home"));
        assertEquals(1, ann.getPlaceHistory().getPlaces().length());
        ann.stop();
    }

    /**
     * Builds an update as if the owner had shared one ticket, whose id and expiry are read from
     * JSON under the keys "tid" and "exp".
     */
    private static TicketUpdate share(String owner, long ticketId, long expires)
    {
        TicketUpdate update = new TicketUpdate();
        update.user = new DefaultUserEntry();
        update.user.setId(owner);
        update.ticket = new TicketImpl(false);
        JsonValue json = new JsonValue(2);
        json.put("tid", ticketId);
        json.put("exp", expires);
        update.ticket.fromJson(json);
        return update;
    }

    /**
     * Joins the users' ids with single spaces so that a whole order can be checked in one
     * assertion.
     */
    private static String ids(GArray users)
    {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < users.length(); ++i)
        {
            text.append(((ServiceState) users.at(i)).getId()).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void userSelectionKeptAcrossAReloadAndPrioritiesCounted() throws Exception
    {
        SyncContext bob = logIn("bob", "hidden");
        UserService users = bob.getUserStore();
        long now = System.currentTimeMillis();
        users.addTicket(share("dave", 11, now + 3600000L));
        users.addTicket(share("Carl", 12, now + 3600000L));
        // Expired more than two days ago: not restored.
        users.addTicket(share("al", 13, now - 3 * 86400000L));
        // Adding the same owner and ticket id again returns null and leaves the selection
        // unchanged.
        assertNull(users.addTicket(share("dave", 11, now)));
        // The logged-in user comes first, then the owners in the order they were added.
        assertEquals("bob dave Carl al", ids(users.getSelectedUsers()));

        ServiceState dave = users.getUserById("dave");
        // Prioritizing dave returns 1; after activateAll dave has 2 and al 1, while a user outside
        // the selection gets -1.
        assertEquals(1, users.prioritize(dave));
        users.activateAll();
        assertEquals(2, users.getPriority(dave));
        assertEquals(1, users.getPriority(users.getUserById("al")));
        assertEquals(-1, users.prioritize(users.getOrCreateUser("eve", false)));
        // Sorting the list (by id, ignoring case) leaves the selection and priorities alone.
        users.setSortEnabled(true);
        // Sorting ignores case, so "Carl" falls between "bob" and "dave".
        assertEquals("al bob Carl dave", ids(users.getUsers()));
        assertEquals("bob dave Carl al", ids(users.getSelectedUsers()));
        assertEquals(2, users.getPriority(dave));
        // Unpausing drops dave from 2 to 1, and pausing again leaves nothing to enumerate in
        // order.
        users.setUsersPaused(false);
        assertEquals(1, users.getPriority(dave));
        users.setUsersPaused(true);
        assertFalse(users.getOrderedEnumeration().hasMoreElements());
        bob.stop();

        SyncContext again = logIn("bob", "hidden");
        UserService reloaded = again.getUserStore();
        assertEquals("bob dave Carl", ids(reloaded.getSelectedUsers()));
        // Long.toString(12, 36) is "c", the base-36 form of ticket id 12 that belongs to Carl.
        assertEquals("Carl", reloaded.findUserByTicketCode(Long.toString(12, 36)).getId());
        // Priorities live in memory only; the restored selection can be prioritized again.
        assertFalse(reloaded.getOrderedEnumeration().hasMoreElements());
        reloaded.activateAll();
        assertEquals(1, reloaded.getPriority(reloaded.getUserById("dave")));
        again.stop();

        // Another user on the device drops the stored selection.
        SyncContext ann = logIn("ann", "secret");
        // Logged in as ann, only ann herself is selected.
        assertEquals("ann", ids(ann.getUserStore().getSelectedUsers()));
        ann.stop();
    }
}
