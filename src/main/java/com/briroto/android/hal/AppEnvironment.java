package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.api.TicketSource;

/**
 * The app the library runs in: its context, its state storage, and the checks that its manifest
 * declares what the library needs. The checks throw AssertFailure.
 */
interface AppEnvironment
{
    public void setContext(Context context);

    public Context getContext();

    public void setStorage(StateStorage storage);

    public StateStorage getStorage();

    public void verifyManifest(TicketSource source);

    public void verifyServices(TicketSource source);
}
