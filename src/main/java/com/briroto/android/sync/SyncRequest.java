package com.briroto.android.sync;

/**
 * A request for one server path, handed to the engine once attached to a hub.
 */
class SyncRequest extends ServerRequest
{
    private final String url;
    private SyncContext context;

    public SyncRequest(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    public void attach(SyncContext context)
    {
        this.context = context;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, url, token);
    }
}
