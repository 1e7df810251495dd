package com.briroto.android.sync;

import com.briroto.android.core.GCommon;

/**
 * Fetches what a URI names, for the URIs it accepts.
 */
abstract class BaseTransport implements GCommon
{
    protected String name;

    protected void setName(String name)
    {
        this.name = name;
    }

    public abstract boolean accepts(UriSource source);

    /**
     * @return what was fetched, or null
     */
    public abstract GCommon fetch(UriSource source);

    public abstract void stop();
}
