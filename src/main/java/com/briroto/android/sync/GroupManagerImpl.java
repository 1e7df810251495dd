/*
 * GroupManager backed by a vector that starts empty; elements enumerates that vector directly.
 */
package com.briroto.android.sync;

import java.util.Enumeration;

import com.briroto.android.hal.HalVector;

class GroupManagerImpl implements GroupManager
{
    private final HalVector groups = new HalVector();

    public GroupManagerImpl()
    {
    }

    @Override
    public Enumeration elements()
    {
        return groups.elements();
    }
}
