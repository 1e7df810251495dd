package com.briroto.android.sync;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A URI given as a full string, as parts, and as a path.
 */
public interface UriSource extends GCommon
{
    public String getUriString();

    public GArray getUriParts();

    public String getUriPath();
}
