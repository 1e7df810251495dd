/*
 * Immutable session built from five final values fixed at construction. The getters map them onto
 * BaseSession's accessors, and image URL, status, owner and token are always null.
 */
package com.briroto.android.sync;

/**
 * A session made by a caller (CoreFactory.createSession): id, name, display id, chat address and
 * chat group.
 */
class SessionImpl extends BaseSession
{
    private final long id;
    private final String name;
    private final String displayId;
    private final String chatAddress;
    private final String chatGroup;

    public SessionImpl(long id, String name, String displayId, String chatAddress, String chatGroup)
    {
        this.id = id;
        this.name = name;
        this.displayId = displayId;
        this.chatAddress = chatAddress;
        this.chatGroup = chatGroup;
    }

    /**
     * The id is returned exactly as given, with no check on its range.
     */
    @Override public long getId()             { return id; }
    @Override public String getName()         { return name; }
    /**
     * The description is the display id, the URL is the chat address and the type is the chat
     * group, so callers of these accessors receive those values.
     */
    @Override public String getDescription()  { return displayId; }
    @Override public String getUrl()          { return chatAddress; }
    @Override public String getType()         { return chatGroup; }
    @Override public String getImageUrl()     { return null; }
    @Override public String getStatus()       { return null; }
    @Override public String getOwnerId()      { return null; }
    @Override public String getToken()        { return null; }
}
