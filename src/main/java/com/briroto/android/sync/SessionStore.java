package com.briroto.android.sync;

import com.briroto.android.core.GJson;
import com.briroto.android.hal.ContextHolder;

/**
 * The server session kept across starts: the user name and the access token with the time it was
 * given. The password is not written.
 */
public class SessionStore
{
    /** Poll interval, in ms, while a ticket is active. */
    private static final long ACTIVE_INTERVAL = 30000L;

    private final StateStore store = new StateStore();
    private GJson state;

    public SessionStore(ContextHolder holder, String accountId)
    {
        store.start(holder, accountId, null, "session");
        state = store.load();
        if (null == state)
        {
            state = new JsonValue(2);
        }
    }

    public String getUserName()
    {
        return state.getString("un");
    }

    public String loadToken()
    {
        return state.getString("tok");
    }

    /**
     * Starts the store over for this user: the token is cleared.
     */
    public void reset(String userName, String password)
    {
        state = new JsonValue(2);
        if (null != userName)
        {
            state.put("un", userName);
        }
        store.save(state);
    }

    /**
     * @param time when the server gave the token
     */
    public void saveToken(String token, long time)
    {
        state.put("tok", token);
        state.put("time", time);
        store.save(state);
    }

    public void clearToken()
    {
        state.remove("tok");
        state.remove("time");
        store.save(state);
    }

    /**
     * @return whether the last known location is sent when a session begins (unless stored false)
     */
    public boolean isLocationEnabled()
    {
        GJson flag = state.getObject("loc");
        return (null == flag) || flag.getBool();
    }

    public long getActiveInterval()
    {
        return ACTIVE_INTERVAL;
    }
}
