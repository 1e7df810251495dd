package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;
import com.briroto.android.lite.GBrirotoLite;

/**
 * The lite face of a ticket source.
 */
class LiteWrapper implements GBrirotoLite
{
    private final TicketSource source;

    public LiteWrapper(TicketSource source)
    {
        this.source = source;
    }
}
