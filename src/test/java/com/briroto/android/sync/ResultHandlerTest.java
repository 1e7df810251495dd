/*
 * Feeds JSON replies to JsonParserImpl with a ResultHandler pushed onto it as the handler, then
 * reads the fields the handler filled. These are the result, the meta time and error, the list of
 * parsed tickets and latestTime. One reply holds tickets with and without ids and with and without
 * end times; the other is a failure with no response.
 */
package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.briroto.android.json.JsonParser;
import com.briroto.android.json.JsonParserImpl;

/**
 * Ticket-list replies, shaped as the stand-in server answers users/ID/tickets, walked by
 * ResultHandler.
 */
public class ResultHandlerTest
{
    private static ResultHandler parse(String reply)
    {
        JsonParser parser = new JsonParserImpl();
        ResultHandler handler = new ResultHandler();
        // The handler gets the parser as its runner before it is pushed, and parse must return
        // true before any field is read.
        handler.runner = parser;
        parser.push(handler);
        assertTrue(parser.parse(reply));
        return handler;
    }

    private static String ticket(String id, long end, long refresh)
    {
        // Each ticket has an optional id, owner ann, start time 100, the given end_time and
        // last_refresh, one message entry, one location and one invite.
        return "{" + ((null == id) ? "" : "\"id\":\"" + id + "\",") + "\"owner\":\"ann\",\"start_time\":100,"
            + "\"end_time\":" + end + ",\"last_refresh\":" + refresh + ","
            + "\"data\":[{\"pid\":0,\"n\":\"message\",\"v\":\"on my way\"}],"
            + "\"locations\":[[200,59329000,18068000]],"
            + "\"invites\":[{\"code\":\"b\",\"type\":1,\"address\":\"bo@example.com\",\"name\":\"Bo\"}]}";
    }

    /** Tickets with an id are kept; latestTime comes only from active (running) tickets. */
    @Test
    public void readsTicketsAndLatestTimeOfRunningOnes()
    {
        // t1 has end 0 and refresh 500, t2 has end 1000 and refresh 900, and the ticket without an
        // id has end 0 and refresh 700.
        ResultHandler handler = parse("{\"result\":\"ok\",\"meta\":{\"time\":4000},"
            + "\"response\":{\"id\":\"ann\",\"tickets\":[" + ticket("t1", 0, 500) + ","
            + ticket("t2", 1000, 900) + "," + ticket(null, 0, 700) + "]}}");

        assertEquals("ok", handler.resultValue);
        assertEquals(4000, handler.timeValue);
        // The ticket without an id is dropped, leaving t1 and t2 in reply order.
        assertEquals(2, handler.tickets.size());
        TicketEntry first = (TicketEntry) handler.tickets.elementAt(0);
        assertEquals("t1", first.getId());
        assertEquals("on my way", first.getMessage());
        assertEquals(1, first.getInvites().length());
        assertEquals("t2", ((TicketEntry) handler.tickets.elementAt(1)).getId());
        // t2 ended long ago, so its later time does not count; the id-less running one does.
        assertEquals(700, handler.latestTime);
    }

    @Test
    public void failureReplyGivesItsErrorAndNoTickets()
    {
        ResultHandler handler = parse("{\"result\":\"failure\",\"meta\":{\"time\":4000,"
            + "\"error\":\"not_found\",\"error_detail\":\"no such resource\"}}");

        assertEquals("failure", handler.resultValue);
        assertEquals("not_found", handler.errorValue);
        assertEquals("no such resource", handler.errorDetail);
        // A failure reply fills the error fields, and latestTime stays at 0 when no ticket is
        // read.
        assertEquals(0, handler.tickets.size());
        assertEquals(0, handler.latestTime);
    }
}
