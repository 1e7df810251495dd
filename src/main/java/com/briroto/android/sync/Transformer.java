package com.briroto.android.sync;

import com.briroto.android.core.GCommon;

/**
 * Converts one object into another. Input and result types are up to the implementer.
 */
interface Transformer extends GCommon
{
    public Object transform(
        Object object);
}
