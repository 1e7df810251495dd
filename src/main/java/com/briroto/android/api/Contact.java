package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A person the user can share with.
 */
public interface Contact extends GCommon
{
    public String getName();
}
