/*
 * Sends a user name, password and the context's API key to account/login and turns the answer into
 * a single listener call: tokenReceived with the access token and the answer's time, or
 * authenticationFailed. cancel also reports a failure, told apart by its first argument.
 */
package com.briroto.android.sync;

/**
 * Logs in with a user name and password; the access token, or the refusal, goes to the listener.
 */
class TokenTicketJob extends ServerRequest
{
    private final SyncContext context;
    private final String userName;
    private final String password;
    private final PostListener listener;

    public TokenTicketJob(SyncContext context, String userName, String password, PostListener listener)
    {
        this.context = context;
        this.userName = userName;
        this.password = password;
        this.listener = listener;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, "account/login", token);
    }

    @Override
    public String buildLocationsJson()
    {
        // Strings are passed through quote, so each value goes into the body as a quoted JSON
        // string.
        return "{\"username\":" + quote(userName) + ",\"password\":" + quote(password)
            + ",\"api_key\":" + quote(context.getApiKey()) + "}";
    }

    @Override
    public boolean isComplete()
    {
        // Counts as complete at once, as a single exchange.
        return true;
    }

    @Override
    public boolean handleResponse()
    {
        // The token is read before the base class checks the answer, so a token with a failed
        // check is still refused.
        String token = (null == responseTarget.response) ? null : responseTarget.response.getString("access_token");
        if (super.handleResponse() && (null != token))
        {
            listener.tokenReceived(token, responseTarget.time);
            return true;
        }
        // true marks a refusal or bad answer, against false from cancel; both pass 32.
        listener.authenticationFailed(true, 32);
        return false;
    }

    @Override
    public void cancel()
    {
        listener.authenticationFailed(false, 32);
    }
}
