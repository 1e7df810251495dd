/*
 * Seeds a Robolectric calendar provider with one event an hour ahead and one attendee, then starts
 * the place list that CoreFactory builds. The test waits for its first event, turns the first item
 * into a ticket and checks that the event title becomes the message. The organizer and the
 * attendee become the ticket's two invites, in that order.
 */
package com.briroto.android.sync;

import static com.briroto.android.sync.TicketShareTest.await;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import com.briroto.android.api.Invite;
import com.briroto.android.api.Ticket;
import com.briroto.android.hal.CalendarProviderTest.EventsProvider;
import com.briroto.android.hal.Platform;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarMonitorTest
{
    @Test
    public void calendarEventsBecomeTicketsWithInvites() throws Exception
    {
        // Registering under the "com.android.calendar" authority routes the monitor's calendar
        // queries to this provider.
        EventsProvider calendar = Robolectric.setupContentProvider(EventsProvider.class, "com.android.calendar");
        long now = Platform.getTime();
        calendar.event(1, "Standup", now + 3600000L, "ann@example.com");
        calendar.attendee(1, "Ben", "ben@example.com", 1);

        Refreshable monitor = CoreFactory.createPlaceList();
        List<Integer> heard = new ArrayList<Integer>();
        monitor.addListener((source, type, code, data) -> heard.add(type));
        monitor.start(FakeHub.create(true, null));
        // await polls until the listener, which runs off the test's call path, has heard at least
        // one event type; the first one must be 65541.
        await(() -> !heard.isEmpty());
        assertEquals(65541, (int) heard.get(0));

        // The first item is the seeded event, so its ticket carries the title and both addresses.
        Ticket ticket = ((ShareInfo) monitor.getItems().at(0)).createTicket();
        assertEquals("Standup", ticket.getMessage());
        assertEquals(2, ticket.getInvites().length());
        assertEquals("ann@example.com", ((Invite) ticket.getInvites().at(0)).getAddress());
        assertEquals("ben@example.com", ((Invite) ticket.getInvites().at(1)).getAddress());
        monitor.stop();
    }
}
