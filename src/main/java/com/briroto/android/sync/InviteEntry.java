package com.briroto.android.sync;

import com.briroto.android.api.Invite;

/**
 * An invite as the library keeps it: with its state, its message and the session it was resolved to.
 */
public interface InviteEntry extends Invite, Persistable
{
    public Session getSession();

    public void setSession(Session session);

    public void setState(int state);

    public String getMessage();
}
