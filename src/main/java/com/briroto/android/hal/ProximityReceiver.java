package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;

import com.briroto.android.core.GObservableListener;
import com.briroto.android.core.GRegion;

/**
 * Receives the proximity alerts of one region and tells the manager's listener whether the device
 * entered or left it.
 */
class ProximityReceiver extends BroadcastReceiver
{
    private final ProximityManager manager;
    private final PendingIntent pendingIntent;
    private final GRegion region;

    ProximityReceiver(ProximityManager manager, PendingIntent pendingIntent, GRegion region)
    {
        this.manager = manager;
        this.pendingIntent = pendingIntent;
        this.region = region;
    }

    PendingIntent getPendingIntent()
    {
        return pendingIntent;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        GObservableListener listener = manager.listener;
        if (null != listener)
        {
            listener.onRegionChanged(region, intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false));
        }
    }
}
