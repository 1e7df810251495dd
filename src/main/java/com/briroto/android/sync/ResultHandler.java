package com.briroto.android.sync;

import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.json.JsonToken;

/**
 * Collects the tickets fetched for each parsed result. latestTime is the largest request time seen
 * among active tickets.
 */
class ResultHandler extends ResultParser
{
    private TicketFetch request;
    public HalVector tickets = new HalVector();
    public long latestTime = 0L;

    public ResultHandler()
    {
    }

    //============================================================================================
    //  Internal Interface
    //============================================================================================

    private void collectTicket()
    {
        // request is null until the first phase 4 start, so an earlier phase 3 end collects
        // nothing.
        if (null != request) {
            //  If the ticket has an ID, place it in the tickets collection.
            TicketEntry ticket = request.ticket;
            // Tickets without an ID are not kept, yet still count toward latestTime when active.
            if (!StringUtils.isEmpty(ticket.getId())) {
                tickets.addElement(ticket);
            }

            //  Obtain the latest time, if the ticket is active.
            if (ticket.isActive() && (request.latestTime > latestTime)) {
                latestTime = request.latestTime;
            }
            request = null;
        }
    }

    @Override
    public boolean onPhaseStart(int phase)
    {
        switch (phase) {
        case 4:
            //  Collect the previous ticket, then create and submit a new fetch.
            collectTicket();
            // The previous fetch is collected before request is replaced.
            request = new TicketFetch(runner);
            runner.push(request, 1);
            break;
        }
        return true;
    }

    @Override
    public boolean onPhaseEnd(int phase)
    {
        switch (phase) {
        case 3:
            //  Wraps up a single result.
            collectTicket();
            break;
        }
        return true;
    }

    @Override
    public boolean onPhaseFinish(int phase)
    {
        switch (phase) {
        case 1:
            // Finishing phase 1 ends the runner.
            runner.pop();
            break;
        }
        return true;
    }

    @Override
    public boolean parseField(int phaseBeginning, JsonToken token)
    {
        //  Look for the specific fields that we care about.
        switch (phaseBeginning) {
        case 1:
            if (fieldName.equals("result")) {
               // "result" is read only at phase 1, and the remaining fields only at phase 2.
               resultValue = token.getString(true);
            }
            break;
        case 2:
            if (fieldName.equals("time")) {
               timeValue = token.getLong();
            } else if (fieldName.equals("error")) {
               errorValue = token.getString(true);
            } else if (fieldName.equals("error_detail")) {
               errorDetail = token.getString(true);
            }
            break;
        }

        return true;
    }
}
