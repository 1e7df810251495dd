package com.briroto.android.sync;

/**
 * Hears that an AddressResolver has attached sessions to its invites.
 */
public interface ResolveCallback
{
    public void onResolved(SyncContext context);
}
