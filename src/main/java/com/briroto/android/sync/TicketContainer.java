package com.briroto.android.sync;

import com.briroto.android.core.GCommon;

/**
 * What holds a ticket (a ticket store); no member is called on it.
 */
public interface TicketContainer extends GCommon
{
}
