package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

public interface ShareFactory extends EventSink
{
    /**
     * Starts a search for a text near a position. cancelSearch and onSearchComplete take the handle
     * it returns.
     */
    public GCommon search(
            String query,
            GLatLng glatlng);

    public void cancelSearch(
            GCommon search);

    /**
     * @param places the results, or null when the search failed or was aborted
     */
    public void onSearchComplete(
            GCommon search,
            GArray places);

    public void start(SyncContext context);

    public void stop();
}
