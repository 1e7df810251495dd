package com.briroto.android.sync;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.HalVector;

/**
 * A loadable list of items.
 */
public interface Loadable extends GCommon
{
    /**
     * Loads a list of items.
     *
     * @param   items       List of items.
     */
    public void load(
        final HalVector items);
}
