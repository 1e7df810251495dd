package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

public interface ShareFactory extends EventSink
{
    /**
     * Builds a share from an id and a position. addShare and updateShare then manage it.
     */
    public GCommon createShare(
            String id,
            GLatLng glatlng);

    public void addShare(
            GCommon newShare);

    public void updateShare(
            GCommon oldShare,
            GArray updatedLocations);

    public void setContext(SyncContext context);

    public void stop();
}
