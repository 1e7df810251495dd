package com.briroto.android.sync;

import com.briroto.android.api.Group;

/**
 * Follows the ticket of a group's member, like any followed ticket.
 */
class GroupMemberRequest extends TicketMerger
{
    public GroupMemberRequest(SyncContext context, Group group, GroupMember member, UserEntry item, TicketEntry entry)
    {
        super(context, item, entry);
    }
}
