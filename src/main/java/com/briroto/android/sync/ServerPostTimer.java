package com.briroto.android.sync;

/**
 * The engine's poll and flush: posts what is pending when it runs.
 */
class ServerPostTimer implements Runnable
{
    private final SessionInfo session;

    public ServerPostTimer(SessionInfo session)
    {
        this.session = session;
    }

    @Override
    public void run()
    {
        session.doPost();
    }
}
