/*
 * Takes a service state and a ticket but stores neither, so it holds no data.
 */
package com.briroto.android.sync;

import com.briroto.android.api.ServiceState;
import com.briroto.android.api.Ticket;

class PreferencesImpl implements Preferences
{
    public PreferencesImpl(ServiceState state, Ticket ticket)
    {
    }
}
