package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.server.SyncServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Ticket sources made by CoreFactory against the stand-in server: a shared ticket reaches the
 * server and a second source follows it through its invite; location points go up in chunks.
 */
@RunWith(RobolectricTestRunner.class)
public class TicketShareTest
{
    private SyncServer server;

    @Before
    public void start() throws Exception
    {
        server = new SyncServer(0);
        server.addAccount("ann", "secret");
        server.addAccount("bob", "hidden");
        System.setProperty("briroto.serverUrl", "http://127.0.0.1:" + server.getPort() + "/");
    }

    @After
    public void stop()
    {
        server.stop();
        System.clearProperty("briroto.serverUrl");
    }

    static void await(BooleanSupplier done) throws Exception
    {
        for (int i = 0; !done.getAsBoolean() && (i < 500); ++i)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static SyncContext logIn(String user, String password) throws Exception
    {
        SyncContext hub = (SyncContext) CoreFactory.createTicketSource(RuntimeEnvironment.getApplication(), user, password, "key");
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
        Invite invite = (Invite) ticket.getInvites().at(0);
        await(() -> null != invite.getInviteCode());

        SyncContext bob = logIn("bob", "hidden");
        bob.getSessionInfo().requestInvite(invite);
        await(() -> null != bob.getUserStore().getTicketByCode(invite.getInviteCode()));
        Ticket followed = bob.getUserStore().getTicketByCode(invite.getInviteCode());
        assertEquals("on my way", followed.getMessage());
        assertEquals("Office", followed.getDestination().getName());
        assertEquals(59.33, followed.getDestination().getLatitude(), 1e-9);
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
        await(() -> !ann.getSessionInfo().hasPendingData() && !ann.getSessionInfo().hasBatch());

        long now = System.currentTimeMillis();
        int count = 700;
        for (int i = 0; i < count; ++i)
        {
            ann.getSessionInfo().addLocation(now, CoreFactory.createLocation(now - (count - i) * 1000L, 59.0 + i * 1e-4, 18.0));
        }
        ann.getSessionInfo().doPost();
        await(() -> (server.getTrack("t2").size() == count) && !ann.getSessionInfo().hasBatch());
        // 610 points a request: the last upload carried the 90 left; the points in order and intact.
        assertEquals(90, ann.getDiagnostics().getEvent("upload").getLong("points"));
        assertEquals(59.0 + 699 * 1e-4, server.getTrack("t2").get(count - 1)[1] / 1e6, 1e-6);
        assertEquals(now - count * 1000L, server.getTrack("t2").get(0)[0]);
        ann.stop();
    }
}
