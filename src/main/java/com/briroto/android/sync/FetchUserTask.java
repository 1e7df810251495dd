package com.briroto.android.sync;

/**
 * Reads a user with their running tickets (users/ID/tickets).
 */
class FetchUserTask extends RefreshUserTask
{
    public FetchUserTask(SyncContext context, UserEntry entry)
    {
        super(entry, "users/" + entry.getId() + "/tickets");
    }
}
