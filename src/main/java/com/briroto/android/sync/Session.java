package com.briroto.android.sync;

import com.briroto.android.api.SessionDetails;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A session with ids, names, addresses and details. start, end and addAddress change its state.
 */
public interface Session extends GCommon
{
    public long getId();
    public String getName();
    public String getSortKey();
    public String getDescription();
    public String getImageUrl();
    public String getUrl();
    public String getType();
    public String getStatus();
    public String getOwnerId();
    public GArray getAddresses();

    public SessionDetails getDetails();

    public void start();
    public void addAddress(ContactAddress destination);
    public void end();
    public String getToken();

    /**
     * @return the context the session came from, or null
     */
    public SyncContext getContext();
}
