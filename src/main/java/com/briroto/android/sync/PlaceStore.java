package com.briroto.android.sync;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.TicketSource;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.hal.ContextHolder;

public interface PlaceStore extends GCommon
{
    /**
     * Removes by index into getPlaces().
     */
    public void removeAt(int index);

    public boolean containsPlace(GPlace place);

    /**
     * Binds the store to an account, in the same way as FavoritesList.attach.
     */
    public void attach(ContextHolder account, String accountId);

    public void addPlace(GPlace place);

    public void start(TicketSource listener);

    public GArray getPlaces();

    public void save();

    public void setActive(boolean isActive);

    public void stop();
}
