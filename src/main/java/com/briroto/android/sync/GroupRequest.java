/*
 * Builds the groups/ID address from the group's id. Once the base response handling succeeds, it
 * raises notifier code 32768 on the context.
 */
package com.briroto.android.sync;

import com.briroto.android.api.Group;

/**
 * Polls a group the user takes part in (groups/ID).
 */
class GroupRequest extends ServerRequest
{
    private final SyncContext context;
    private final Group group;

    public GroupRequest(SyncContext context, Group group)
    {
        this.context = context;
        this.group = group;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, "groups/" + group.getId(), token);
    }

    @Override
    public boolean handleResponse()
    {
        boolean ok = super.handleResponse();
        if (ok)
        {
            // A failed response raises nothing, and the false result is returned unchanged.
            context.getNotifier().raise(32768);
        }
        return ok;
    }
}
