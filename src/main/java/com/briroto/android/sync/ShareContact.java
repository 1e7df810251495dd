package com.briroto.android.sync;

import com.briroto.android.api.Contact;
import com.briroto.android.api.Member;
import com.briroto.android.hal.HalVector;

public interface ShareContact extends Persistable, Contact
{
    public void update();

    /**
     * Next update time, which is in milliseconds going by the parameter name.
     */
    public void setNextUpdate(long nextUpdateTimeMs);

    public String getCode();

    public void setName(String name);

    /**
     * Replaces one member with another.
     */
    public void replaceMember(Member item, Member destination);

    public void setPhotoUrl(String photoUrl);

    public void addMember(Member item);

    public void removeMember(Member item);

    public long getLastUpdate();

    public void setContext(SyncContext context);

    public SyncContext getContext();

    public void setMembers(HalVector items);

    public void setCount(int newCount);

    /**
     * Sets the token together with a since time given in seconds.
     */
    public void setToken(String token, long sinceSeconds);

    public void setInvitedCount(int invited);

    public void setState(int state);

    public boolean isLoaded();

    public long getNextUpdate();

    public void renameMember(Member item, String name);
}
