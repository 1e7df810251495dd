package com.briroto.android.sync;

import com.briroto.android.api.TicketListener;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.Location;

/**
 * Records the locations that the context's events carry into the device user's own track.
 */
class SelfListener implements TicketListener
{
    private final LocationSource record;

    public SelfListener(LocationSource record)
    {
        this.record = record;
    }

    @Override
    public void onEvent(TicketSource source, int type, int code, Object data)
    {
        if (data instanceof Location)
        {
            record.setLastLocation((Location) data);
        }
    }
}
