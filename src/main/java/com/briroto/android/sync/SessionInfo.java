package com.briroto.android.sync;

/**
 * The sync engine (ServerPost) as the hub's services reach it.
 */
interface SessionInfo
{
    /**
     * Posts what is pending now.
     */
    public void doPost();

    /**
     * @return  1 not connected, 2 logging in, 3 connected, 4 failed
     */
    public int getState();

    /**
     * @return  the token requests are sent with: the session's, or the API key before log-in
     */
    public String getAccessToken();

    /**
     * @return  the X-BrirotoAgent value
     */
    public String getAgent();

    /**
     * @return  the API path on the server, ending in '/'
     */
    public String getHost();

    public void addPendingFlags(int flags);
}
