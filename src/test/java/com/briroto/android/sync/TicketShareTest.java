/*
 * Runs account-level sync against a SyncServer that each test starts on a free port, with two
 * accounts and its URL in the briroto.serverUrl property. logIn makes a source through CoreFactory
 * and waits, through await, until its session reports state 3. The tests then drive the session
 * and check either the server's stored track or what a second account, the user store, AppContext
 * and the invite registry see. Each test stops the sources it made; the server and the property go
 * away in stop.
 */
package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.core.Location;
import com.briroto.android.hal.ContactsLoaderTest.ContactsProvider;
import com.briroto.android.kit.send.AppContext;
import com.briroto.android.kit.send.InviteRegistry;
import com.briroto.android.kit.send.SendUtil;
import com.briroto.server.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ticket sources made by CoreFactory against the stand-in server: a shared ticket reaches the
 * server and a second source follows it through its invite; location points go up in chunks; the
 * hub's ticket registry, location source and contact query as the kit reaches them.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketShareTest
{
    private SyncServer server;

    @Before
    public void start() throws Exception
    {
        // Port 0 lets the server take any free port, which getPort then reports for the URL.
        server = new SyncServer(0);
        server.addAccount("ann", "secret");
        server.addAccount("bob", "hidden");
        System.setProperty("briroto.serverUrl", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stop()
    {
        server.stop();
        // Clearing the property keeps this server's address from reaching tests that run later.
        System.clearProperty("briroto.serverUrl");
    }

    /**
     * Polls up to 500 times, sleeping 10 ms and idling the main looper each round, so about 5 s in
     * all. The condition is checked before the first sleep, so one that already holds returns at
     * once. If it still fails at the end, the assertion stops the test.
     */
    static void await(BooleanSupplier done) throws Exception
    {
        for (int i = 0; !done.getAsBoolean() && (i < 500); ++i)
        {
            Thread.sleep(10);
            // Idling runs whatever the sources posted to the main looper, such as handlers of
            // server replies.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static SyncContext logIn(String user, String password) throws Exception
    {
        SyncContext hub = (SyncContext) CoreFactory.createTicketSource(RuntimeEnvironment.getApplication(), user, password, "key");
        // Every test starts only after the new session reaches state 3.
        await(() -> 3 == hub.getSessionInfo().getState());
        return hub;
    }

    @Test
    public void sharedTicketComesBackOnASecondSource() throws Exception
    {
        SyncContext ann = logIn("ann", "secret");
        TicketEntry ticket = CoreFactory.createTicketBuilder(false);
        ticket.setId("t1");
        ticket.setStartTime(System.currentTimeMillis());
        ticket.setMessage("on my way");
        ticket.setPlace(CoreFactory.createPlace(59.33, 18.06, "Office"));
        ticket.addInvite(CoreFactory.createInvite(2, "bob@example.org", "Bob"));
        ann.getSessionInfo().postTicket(ticket);
        // The invite code is filled in after the post, so the test waits for it before bob can use
        // it.
        Invite invite = (Invite) ticket.getInvites().at(0);
        await(() -> null != invite.getInviteCode());

        SyncContext bob = logIn("bob", "hidden");
        bob.getSessionInfo().requestInvite(invite);
        // bob's user store is expected to get ann's ticket under the same invite code once the
        // request is answered.
        await(() -> null != bob.getUserStore().getTicketByCode(invite.getInviteCode()));
        Ticket followed = bob.getUserStore().getTicketByCode(invite.getInviteCode());
        assertEquals("on my way", followed.getMessage());
        assertEquals("Office", followed.getDestination().getName());
        assertEquals(59.33, followed.getDestination().getLatitude(), 1e-9);
        // The ticket code also leads back to the user who shared it, ann.
        assertEquals("ann", bob.getUserStore().findUserByTicketCode(invite.getInviteCode()).getId());
        ann.stop();
        bob.stop();
    }

    @Test
    public void locationPointsGoUpInChunks() throws Exception
    {
        SyncContext ann = logIn("ann", "secret");
        TicketEntry ticket = CoreFactory.createTicketBuilder(false);
        ticket.setId("t2");
        ticket.setMessage("tracking");
        ann.getSessionInfo().postTicket(ticket);
        // Waiting until nothing is pending and no batch is in flight lets the ticket's own upload
        // finish before any points are added.
        await(() -> !ann.getSessionInfo().hasPendingData() && !ann.getSessionInfo().hasBatch());

        long now = System.currentTimeMillis();
        int count = 700;
        for (int i = 0; i < count; ++i)
        {
            // Point i is stamped now minus (700 - i) seconds: i = 0 gets now - 700000 and i = 699
            // gets now - 1000. Latitude rises by 1e-4 per point, so the last point is at 59.0699.
            ann.getSessionInfo().addLocation(now, CoreFactory.createLocation(now - (count - i) * 1000L, 59.0 + i * 1e-4, 18.0));
        }
        ann.getSessionInfo().doPost();
        // Done only when the server holds all 700 points and the session has no batch left.
        await(() -> (server.getTrack("t2").size() == count) && !ann.getSessionInfo().hasBatch());
        // 610 points a request: the last upload carried the 90 left; the points in order and intact.
        assertEquals(90, ann.getDiagnostics().getEvent("upload").getLong("points"));
        // The server keeps latitude scaled by 1e6, so the last point's 59.0699 is read back as
        // 59069900 / 1e6.
        assertEquals(59.0 + 699 * 1e-4, server.getTrack("t2").get(count - 1)[1] / 1e6, 1e-6);
        // The server's first point carries the earliest time, now - 700000, which shows the order
        // was kept.
        assertEquals(now - count * 1000L, server.getTrack("t2").get(0)[0]);
        ann.stop();
    }

    @Test
    public void sharedTicketIsFoundForItsContactInTheRegistry() throws Exception
    {
        SyncContext ann = logIn("ann", "secret");
        // The hub is set on AppContext so that SendUtil can reach ann's tickets.
        AppContext.getInstance(RuntimeEnvironment.getApplication()).setBriroto(ann);
        TicketEntry ticket = CoreFactory.createTicketBuilder(false);
        ticket.setId("t3");
        // The ticket is set one hour (3600000 ms) past the session's time.
        ticket.updateTime(ann.getTime() + 3600000L, false);
        ticket.addInvite(CoreFactory.createInvite(7, "Bob", "Bob"));
        // Before any post, the lookup is expected to give null, not an empty list.
        assertNull(SendUtil.findTicketsForContact(() -> "bob"));
        ann.getSessionInfo().postTicket(ticket);
        // Posting the same ticket twice must still leave one entry for bob.
        ann.getSessionInfo().postTicket(ticket);
        assertEquals(1, SendUtil.findTicketsForContact(() -> "bob").size());
        assertEquals(ticket, SendUtil.findTicketsForContact(() -> "bob").get(0));
        ann.stop();
    }

    @Test
    public void addedLocationIsTheLastLocation() throws Exception
    {
        SyncContext ann = logIn("ann", "secret");
        // With no location added yet, the source has none to return.
        assertNull(ann.getLocationSource().getLocation());
        Location first = CoreFactory.createLocation(1000L, 59.0, 18.0);
        Location second = CoreFactory.createLocation(2000L, 59.1, 18.1);
        ann.getSessionInfo().addLocation(2000L, first);
        // Both points are added with the same first argument, 2000L, and the later call is
        // expected to win.
        ann.getSessionInfo().addLocation(2000L, second);
        assertEquals(second, ann.getLocationSource().getLocation());
        ann.stop();
    }

    @Test
    public void inviteRegistryFindsTheDeviceContactsThroughTheHub() throws Exception
    {
        // The contacts provider from ContactsLoaderTest is registered under the contacts
        // authority, so the app's contact queries reach it.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        // Contact 3 gets a phone number and an email address.
        contacts.add(3, "Cy", "phones", "555-3", 1);
        contacts.add(3, "Cy", "emails", "cy@example.com", 2);
        SyncContext ann = logIn("ann", "secret");
        AppContext.getInstance(RuntimeEnvironment.getApplication()).setBriroto(ann);
        InviteRegistry registry = InviteRegistry.getInstance();
        // The registry fills in the background, so the test waits until the email address can be
        // found.
        await(() -> null != registry.findByNameAndAddress("Cy", "cy@example.com"));
        assertEquals(3, registry.findByNameAndAddress("Cy", "555-3").getId());
        // A phone number the contact does not have finds no one.
        assertNull(registry.findByNameAndAddress("Cy", "555-4"));
        ann.stop();
    }
}
