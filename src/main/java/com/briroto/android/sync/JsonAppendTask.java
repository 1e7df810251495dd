/*
 * Supplies a log-in from the stored ticket JSON: send hands the stored user name and password to
 * the listener, or returns false when either is missing, so the caller has no credentials to use.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GJson;

/**
 * Credentials kept in the stored ticket ({"un", "psw"}).
 */
class JsonAppendTask implements AppendTask
{
    private final GJson stored;
    private PostListener listener;

    public JsonAppendTask(SyncConfig config, GJson stored)
    {
        this.stored = stored;
    }

    @Override
    public void setListener(PostListener listener)
    {
        this.listener = listener;
    }

    @Override
    public boolean send(String apiKey)
    {
        String userName = stored.getString("un");
        String password = stored.getString("psw");
        if ((null == userName) || (null == password))
        {
            return false;
        }
        // The listener must be set before send, since it is called here without a null check.
        listener.login(userName, password);
        return true;
    }

    @Override
    public void cancel()
    {
        listener = null;
    }
}
