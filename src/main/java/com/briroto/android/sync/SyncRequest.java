package com.briroto.android.sync;

/**
 * A request for one server path, handed to the engine by a hub.
 */
class SyncRequest extends ServerRequest
{
    private final String url;

    public SyncRequest(String url)
    {
        this.url = url;
    }

    public String getUrl()
    {
        return url;
    }

    /**
     * The request keeps no hub: the engine that the hub hands it to sends it.
     */
    public void attach(SyncContext context)
    {
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, url, token);
    }
}
