package com.briroto.android.sync;

/**
 * The session of a user the server knows: an invite of type 1 (a user id) resolves to it.
 */
class UserSession extends BaseSession
{
    private final UserEntry user;

    public UserSession(UserEntry user)
    {
        this.user = user;
        this.context = user.getManager();
    }

    @Override public long getId()             { return 0L; }
    @Override public String getName()         { return user.getId(); }
    @Override public String getOwnerId()      { return user.getId(); }
    @Override public String getDescription()  { return null; }
    @Override public String getUrl()          { return null; }
    @Override public String getType()         { return null; }
    @Override public String getImageUrl()     { return null; }
    @Override public String getStatus()       { return null; }
    @Override public String getToken()        { return null; }
}
