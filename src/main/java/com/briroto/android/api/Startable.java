package com.briroto.android.api;

/**
 * Something that runs once started and reports to its callback.
 */
public interface Startable
{
    /**
     * @return false when it could not start (nothing to run, or already running)
     */
    public boolean start(RequestCallback callback);
}
