package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A named value kept on a ticket under a scope.
 */
public interface DataItem extends GCommon
{
    public String getScope();

    public String getName();

    public String getValue();
}
