package com.briroto.android.sync;

import com.briroto.android.api.Member;

/**
 * A group member with the user entry that follows it.
 */
interface GroupMember extends Member
{
    public UserEntry getTicketItem();
}
