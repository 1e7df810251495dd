package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A user as the service knows it: its id (null while inactive) and its tickets.
 */
public interface ServiceState extends EventSink
{
    public String getId();

    public boolean isActive();

    public boolean isAnonymous();

    public GArray getTickets();

    /**
     * @return the sink whose events tell of changes to this user's tickets
     */
    public EventSink getObservable();
}
