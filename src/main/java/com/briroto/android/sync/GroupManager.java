package com.briroto.android.sync;

import java.util.Enumeration;

/**
 * The groups (api.Group) the user takes part in.
 */
public interface GroupManager
{
    public Enumeration elements();
}
