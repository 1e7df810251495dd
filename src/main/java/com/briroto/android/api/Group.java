package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A group of members; its id is null until the server gives one.
 */
public interface Group extends GCommon
{
    public int getState();

    public String getId();

    public GArray getMembers();
}
