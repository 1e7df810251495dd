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
}
