/*
 * Checks ShareDraft's two paths. A New draft built from a ticket becomes a fresh ticket through
 * createTicket. A Modify draft is edited and written back through updateTicket or
 * updateEditableTicket. incoming supplies a three-hour ticket with a destination and invites of
 * types 2, 0 and 7, and invites renders a ticket's invites as type and address so they can be
 * compared as one string.
 */
package com.briroto.android.kit.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.sync.CoreFactory;
import com.briroto.android.sync.TicketEntry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareDraftTest
{
    private static Ticket incoming()
    {
        Ticket ticket = BrirotoFactory.createTicket(3 * 3600000, "On my way", CoreFactory.createPlace(59.33, 18.06, "Home"));
        ticket.addInvite(CoreFactory.createInvite(2, "ann@example.org", "Ann"));
        ticket.addInvite(CoreFactory.createInvite(0, "local", null));
        ticket.addInvite(CoreFactory.createInvite(7, "bob", null));
        return ticket;
    }

    private static List<String> invites(Ticket ticket)
    {
        List<String> out = new ArrayList<>();
        for (Object o : StringUtils.toIterable(ticket.getInvites()))
        {
            out.add(((Invite)o).getType() + " " + ((Invite)o).getAddress());
        }
        return out;
    }

    @Test
    public void aDraftBecomesANewTicket()
    {
        ShareDraft draft = new ShareDraft(incoming(), SendType.New, ShareDraft.MAP_TYPE);
        // The type-0 invite is dropped for a new share, the others are kept.
        assertEquals(2, draft.invites.size());
        assertEquals("Ann, bob", draft.buildDescription().getText().toString());
        assertEquals(3 * 3600000, draft.duration);
        // A five-hour ticket's duration is capped at MAX_DURATION_MS in a New draft, so the cap is
        // at most five hours.
        assertEquals(ShareDraft.MAX_DURATION_MS, new ShareDraft(BrirotoFactory.createTicket(5 * 3600000, null, null), SendType.New, null).duration);
        draft.duration = ShareDraft.MAX_DURATION_MS;
        draft.message = "Meet me there";

        Ticket created = draft.createTicket();
        // The MAP_TYPE passed to the constructor ends up as the created ticket's source, "map".
        assertEquals("map", ((TicketEntry)created).getSource());
        assertEquals("[2 ann@example.org, 7 bob]", invites(created).toString());
        assertEquals(ShareDraft.MAX_DURATION_MS, created.getDuration());
        assertEquals("Meet me there", created.getMessage());
        assertEquals("Home", created.getDestination().getName());
        assertEquals(59.33, created.getDestination().getLatitude(), 0);
    }

    @Test
    public void anEditedDraftIsAppliedBackToItsTicket()
    {
        Ticket ticket = incoming();
        ShareDraft draft = new ShareDraft(ticket, SendType.Modify, null);
        // A modify draft keeps every invite, all of them existing, and leaves the duration alone.
        assertEquals(3, draft.invites.size());
        // In a Modify draft, removeInvite refuses an existing invite and returns false; the type-2
        // invite is still present after the update below.
        assertFalse(draft.removeInvite(draft.findInviteByType(2)));
        // -1 leaves the duration alone, which is why updateTicket keeps the ticket's three hours.
        assertEquals(-1, draft.duration);
        draft.addInvite(new InviteEntry(false, CoreFactory.createInvite(3, "+46701234567", "Cy"), false));
        // findMatchingInvite finds the added invite from a separate but equal entry, so matching
        // goes by content rather than identity.
        assertTrue(draft.findMatchingInvite(new InviteEntry(false, CoreFactory.createInvite(3, "+46701234567", "Cy"), false)) != null);
        draft.destination.latitude = 59.40;

        assertTrue(draft.updateTicket(ticket));
        // Existing invites keep their order, and the new phone invite is appended at the end.
        assertEquals("[2 ann@example.org, 0 local, 7 bob, 3 +46701234567]", invites(ticket).toString());
        assertEquals(3 * 3600000, ticket.getDuration());
        assertEquals("On my way", ticket.getMessage());
        assertEquals(59.40, ticket.getDestination().getLatitude(), 0);

        // Emptied, the message and the destination are cleared from the ticket.
        draft.message = "";
        draft.destination = null;
        draft.updateTicket(ticket);
        // An empty message becomes null on the ticket, not an empty string.
        assertNull(ticket.getMessage());
        assertNull(ticket.getDestination());

        // The editable form replaces the invites with the draft's new ones.
        TicketEntry editable = (TicketEntry)incoming();
        draft.updateEditableTicket(editable);
        // Only the added phone invite is written, and it replaces the editable ticket's own three;
        // the message is null because the draft's message was emptied above.
        assertEquals("[3 +46701234567]", invites(editable).toString());
        assertNull(editable.getMessage());
    }
}
