package com.briroto.android.sync;

import com.briroto.android.api.TicketDetails;

/**
 * The device user's own ticket, with the track this device records into.
 */
class SelfTicket extends TicketImpl
{
    private final LocationSource record = new Track();

    public SelfTicket(boolean persist)
    {
        super(persist);
    }

    /**
     * The device user's own ticket does not expire, so it never ends a scan of live tickets.
     */
    @Override
    public long getExpireTime()
    {
        return Long.MAX_VALUE;
    }

    @Override
    public TicketDetails getRecord()
    {
        return record;
    }
}
