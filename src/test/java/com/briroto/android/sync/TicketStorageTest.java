/*
 * Round-trips a ticket through toJson and fromJson, once through a StateStore opened for an
 * account and the name "tickets", and once in memory. The ticket read back must equal the
 * original, including its place and invites, and a store opened for another account must load
 * nothing. A ticket whose fields were cleared must read back with those fields still empty and
 * unsynced, and the test also checks what IdParser gives for a cleared code, "zzz" and text that
 * is not a code.
 */
package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.Invite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GJson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TicketStorageTest
{
    @Test
    public void ticketKeptAndReadBack()
    {
        // The quotes in the message must survive being written to and read from JSON.
        TicketEntry ticket = (TicketEntry) BrirotoFactory.createTicket(45, "Meet \"here\"", new PlaceImpl(59.33, 18.07, "Slussen"));
        ticket.addInvite(InviteFactory.create(2, "ann@example.org", "Ann"));
        ticket.addInvite(InviteFactory.create(3, "+4670123", null));
        // This invite has the same type and address as the first one. Because the first is the one
        // kept, invite 0 still reads "Ann".
        ticket.addInvite(InviteFactory.create(2, "ann@example.org", "Ann again"));
        ticket.setName("Lunch");

        StateStore store = new StateStore();
        store.start(FakeHub.create(true, null), "me@example.org", "tickets");
        JsonValue json = new JsonValue(2);
        ticket.toJson(json, 0);
        store.save(json);

        // A second StateStore with the same account and name must read what the first one saved,
        // so what was saved outlives the object that saved it.
        StateStore reopened = new StateStore();
        reopened.start(FakeHub.create(true, null), "me@example.org", "tickets");
        GJson loaded = reopened.load();
        TicketEntry back = new TicketImpl(false);
        back.fromJson(loaded);

        assertEquals(45, back.getDuration());
        assertEquals("Meet \"here\"", back.getMessage());
        assertEquals("Lunch", back.getName());
        GPlace place = back.getDestination();
        assertEquals("Slussen", place.getName());
        assertEquals(59.33, place.getLatitude(), 1e-9);
        assertEquals(18.07, place.getLongitude(), 1e-9);
        // The repeated address was not added twice; order is kept.
        GArray invites = back.getInvites();
        assertEquals(2, invites.length());
        assertEquals("Ann", ((Invite) invites.at(0)).getName());
        assertEquals(3, ((Invite) invites.at(1)).getType());
        assertEquals("+4670123", ((Invite) invites.at(1)).getAddress());
        // isEqual is expected to hold between the ticket read back and the one first built.
        assertTrue(back.isEqual(ticket));

        // Another account's store holds nothing.
        StateStore other = new StateStore();
        other.start(FakeHub.create(true, null), "you@example.org", "tickets");
        // load gives null when this account's store has nothing saved.
        assertNull(other.load());
    }

    @Test
    public void clearedFieldsStayCleared()
    {
        TicketEntry ticket = (TicketEntry) BrirotoFactory.createTicket(10, "msg", new PlaceImpl(1, 2, "p"));
        // With both flags set, message and destination are expected to be cleared, as the asserts
        // below check.
        ticket.clearFields(true, true);
        JsonValue json = new JsonValue(2);
        ticket.toJson(json, 0);
        TicketEntry back = new TicketImpl(false);
        back.fromJson(json);
        assertNull(back.getMessage());
        assertNull(back.getDestination());
        assertFalse(back.isSynced());
        // The cleared ticket's code parses to 0, the same value the test expects for text that is
        // not a code.
        assertEquals(0L, IdParser.parse(back.getTicketCode()));
        assertEquals(46655L, IdParser.parse("zzz"));
        assertEquals(0L, IdParser.parse("not a code"));
    }
}
