package com.briroto.android.kit.send;

import com.briroto.android.api.Invite;
import com.briroto.android.hal.StringUtils;
import com.briroto.android.kit.send.controls.Photo;
import com.briroto.android.sync.CoreFactory;

/**
 * An invitee in a share draft, made from an invite of a ticket. With checkAnonymous, an invite of
 * type 0 (one the server never gets) is not allowed. With checkAllow, the draft changes the ticket
 * the invite is on, so the invite is an existing one: it stays on the ticket and is not sent again.
 */
public class InviteEntry
{
    private final Invite invite;
    private final boolean allowed;
    private final boolean existing;

    public InviteEntry(boolean checkAnonymous, Invite invite, boolean checkAllow)
    {
        this.invite = invite;
        this.allowed = !checkAnonymous || (0 != invite.getType());
        this.existing = checkAllow;
    }

    public boolean isAllowed()
    {
        return allowed;
    }

    public boolean isExisting()
    {
        return existing;
    }

    public boolean matches(InviteEntry other)
    {
        return invite.isEqual(other.invite);
    }

    public int getType()
    {
        return invite.getType();
    }

    /**
     * An invite carries no picture, so the avatar is left to the next invitee or the placeholder.
     *
     * @return whether this invitee set the avatar
     */
    public boolean applyAvatar(Photo avatar, boolean force)
    {
        return false;
    }

    /**
     * @param preferName the name when there is one, else the address
     */
    public String getDisplayName(boolean preferName)
    {
        return (preferName && !StringUtils.isEmpty(invite.getName())) ? invite.getName() : invite.getAddress();
    }

    /**
     * @return a new invite of the same type, address and name, to put on a ticket
     */
    public Invite toInvite()
    {
        return CoreFactory.createInvite(invite.getType(), invite.getAddress(), invite.getName());
    }
}
