/*
 * Sends a GET with no body for a user's path. Once the reply is applied on the scheduler's thread,
 * it marks the entry dirty only if the result was ok.
 */
package com.briroto.android.sync;

/**
 * Reads a user (users/ID) and marks the entry changed when the server knows it.
 */
class RefreshUserTask extends ServerRequest
{
    private final UserEntry entry;
    private final String path;

    public RefreshUserTask(SyncContext context, UserEntry entry)
    {
        this(entry, "users/" + entry.getId());
    }

    /**
     * Lets a caller choose the path; the public constructor passes users/ plus the entry's id.
     */
    RefreshUserTask(UserEntry entry, String path)
    {
        this.entry = entry;
        this.path = path;
    }

    @Override
    public String buildUrl(String base, String token)
    {
        return address(base, path, token);
    }

    @Override
    public boolean handleResponse()
    {
        // A reply that is not ok leaves the entry untouched and reports failure.
        boolean ok = super.handleResponse();
        if (ok)
        {
            entry.markDirty();
        }
        return ok;
    }
}
