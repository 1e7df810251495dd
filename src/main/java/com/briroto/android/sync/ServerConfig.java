package com.briroto.android.sync;

/**
 * The server's root address: the system property briroto.serverUrl, by default a server on this
 * machine's port 8080.
 */
final class ServerConfig
{
    private ServerConfig()
    {
    }

    /**
     * @return the root address, ending in '/'
     */
    static String getBaseUrl()
    {
        return UrlUtil.buildBaseUrl(System.getProperty("briroto.serverUrl", "http://localhost:8080/"));
    }
}
