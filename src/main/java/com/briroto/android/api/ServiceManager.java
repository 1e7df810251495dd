package com.briroto.android.api;

/**
 * The sharing service as a ticket source runs it.
 */
public interface ServiceManager
{
    /**
     * @return the state of the signed-in user
     */
    public ServiceState getServiceState();
}
