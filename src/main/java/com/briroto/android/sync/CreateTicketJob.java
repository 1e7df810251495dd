/*
 * Posts to account/create with a JSON body holding the API key and, when a site is given, its
 * token and secret. handleResponse reads username and password from the parsed response and calls
 * the listener's login with them. A failed response or a cancel calls authenticationFailed with
 * code 4 instead. isComplete always returns true.
 */
package com.briroto.android.sync;

/**
 * Signs up a new account (linked to a site's account when site, token and secret are given) and
 * hands its credentials to the listener for logging in.
 */
class CreateTicketJob extends ServerRequest
{
    private final SyncContext context;
    private final PostListener listener;
    private final String site;
    private final String token;
    private final String secret;

    public CreateTicketJob(SyncContext context, PostListener listener, String site, String token, String secret)
    {
        this.context = context;
        this.listener = listener;
        this.site = site;
        this.token = token;
        this.secret = secret;
    }

    @Override
    public String buildUrl(String base, String accessToken)
    {
        return address(base, "account/create", accessToken);
    }

    @Override
    public String buildLocationsJson()
    {
        // With no site the body is just {"api_key":<quoted key>}.
        StringBuilder body = new StringBuilder("{\"api_key\":").append(quote(context.getApiKey()));
        if (null != site)
        {
            // Only site is checked, so token and secret are appended whenever site is non-null,
            // with no null checks of their own.
            body.append(",\"site\":").append(quote(site)).append(",\"token\":").append(quote(token))
                .append(",\"secret\":").append(quote(secret));
        }
        return body.append('}').toString();
    }

    @Override
    public boolean isComplete()
    {
        return true;
    }

    @Override
    public boolean handleResponse()
    {
        // A successful status with no parsed response body still falls through to the failure
        // path.
        if (super.handleResponse() && (null != responseTarget.response))
        {
            listener.login(responseTarget.response.getString("username"), responseTarget.response.getString("password"));
            return true;
        }
        // Passes true here, while cancel passes false for the same code 4.
        listener.authenticationFailed(true, 4);
        return false;
    }

    @Override
    public void cancel()
    {
        listener.authenticationFailed(false, 4);
    }
}
