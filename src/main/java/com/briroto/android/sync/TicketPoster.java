package com.briroto.android.sync;

/**
 * Logs the engine in: anonymously (send, with the API key) or with an account.
 */
interface TicketPoster
{
    public void setContext(SyncContext context);

    public void stop();

    public void setListener(PostListener listener);

    /**
     * @return  false when the log-in could not start
     */
    public boolean send(String apiKey);

    public boolean sendForAccount(String apiKey, String userName, String password);
}
