package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.HalVector;

/**
 * Callbacks for tickets added to or removed from a list, and for list errors.
 */
public interface ListStateListener extends GCommon
{
    public void onItemsAdded(final HalVector tickets);

    public void onItemsRemoved(final HalVector tickets);

    public void onError(String error);
}
