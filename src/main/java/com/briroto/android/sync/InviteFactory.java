/*
 * Creates invites as InviteData with a type, address and name; code, message and state stay unset.
 */
package com.briroto.android.sync;

import com.briroto.android.api.Invite;

/**
 * Makes invites.
 */
final class InviteFactory
{
    private InviteFactory()
    {
    }

    public static Invite create(int type, String address, String name)
    {
        return new InviteData(type, address, name);
    }
}
