package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * A recipient of a ticket: its address type, address, name and the server's invite code.
 */
public interface Invite extends GCommon
{
    public int getType();

    public String getAddress();

    public String getName();

    public String getInviteCode();

    public boolean isEqual(Invite other);
}
