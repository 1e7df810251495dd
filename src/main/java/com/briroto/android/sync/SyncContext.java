package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;

/**
 * The SDK's hub as its services reach it.
 */
public interface SyncContext extends TicketSource
{
}
