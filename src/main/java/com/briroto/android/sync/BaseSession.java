package com.briroto.android.sync;

import com.briroto.android.api.SessionDetails;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.HalVector;

/**
 * A session with its own list of recipients (ContactAddress) and the context it came from.
 */
abstract class BaseSession implements Session
{
    protected SyncContext context;
    protected HalVector recipients = new HalVector();

    @Override public SyncContext getContext()       { return context; }
    @Override public GArray getAddresses()          { return recipients; }
    @Override public String getSortKey()            { return getName(); }
    @Override public SessionDetails getDetails()    { return null; }
    @Override public void start()                   { }
    @Override public void end()                     { }

    @Override
    public void addAddress(ContactAddress recipient)
    {
        recipients.addElement(recipient);
        recipientsChanged();
    }

    /**
     * Called when recipients were added to the list; subclasses that keep derived state refresh it.
     */
    protected void recipientsChanged()
    {
    }
}
