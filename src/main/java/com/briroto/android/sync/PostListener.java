package com.briroto.android.sync;

import com.briroto.android.core.GCommon;

/**
 * Results of the log-in jobs.
 */
public interface PostListener extends GCommon
{
    /**
     * Credentials to log in with were found or created.
     */
    public void login(String userName, String password);

    public void loginWithSite(String site, String token, String secret);

    public void authenticationFailed(boolean bail, int error);

    public void tokenReceived(String userToken, long connectionTime);

    public void sessionFailed(int error);
}
