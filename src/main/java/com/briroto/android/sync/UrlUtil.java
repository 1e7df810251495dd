package com.briroto.android.sync;

import com.briroto.android.hal.StringUtils;

/**
 * Server address helpers.
 */
final class UrlUtil
{
    private UrlUtil()
    {
    }

    /**
     * @return the address without surrounding blanks, or null when there is none
     */
    static String normalize(String url)
    {
        String trimmed = (null == url) ? null : url.trim();
        return StringUtils.isEmpty(trimmed) ? null : trimmed;
    }

    /**
     * @return the address ending in '/', or an empty path when there is none
     */
    static String buildBaseUrl(String url)
    {
        String base = normalize(url);
        return (null == base) ? "" : (base.endsWith("/") ? base : base + "/");
    }

    /**
     * @return the address that batches of posts go to
     */
    static String buildPostUrl(String server)
    {
        return buildBaseUrl(server) + "batch";
    }

    /**
     * @return the address that the user's own state is read from
     */
    static String buildPollUrl(String server)
    {
        return buildBaseUrl(server) + "users/self";
    }
}
