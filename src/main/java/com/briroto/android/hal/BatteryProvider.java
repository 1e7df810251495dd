/*
 * Keeps the last known battery level, power state and presence, updated from
 * ACTION_BATTERY_CHANGED broadcasts. It also forwards the application's low-memory callback. start
 * and stop pair the registrations through the started flag. Before the first reading, the getters
 * report 100 percent, unplugged and present.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.BatteryManager;

/**
 * Follows the device battery through its sticky broadcast, and low memory through the
 * application's callbacks, and tells its listener.
 */
public class BatteryProvider extends BroadcastReceiver implements ComponentCallbacks
{
    private final Context context;
    private BatteryListener listener;
    private int level = 100;
    private boolean plugged;
    private boolean present = true;
    private boolean started;

    BatteryProvider(Context context)
    {
        // The application context keeps the registrations independent of any single activity's
        // lifetime.
        this.context = context.getApplicationContext();
    }

    public void setListener(BatteryListener listener)
    {
        this.listener = listener;
    }

    public void start()
    {
        // The guard prevents registering twice; stop relies on it too, since unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        if (!started)
        {
            started = true;
            context.registerComponentCallbacks(this);
            // For a sticky broadcast, registerReceiver returns the last intent. Reading it at once
            // makes the getters current, but the listener is not told of this first reading.
            Intent sticky = context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (null != sticky)
            {
                read(sticky);
            }
        }
    }

    public void stop()
    {
        if (started)
        {
            started = false;
            context.unregisterReceiver(this);
            context.unregisterComponentCallbacks(this);
        }
    }

    public int getLevel()
    {
        return level;
    }

    public boolean isPlugged()
    {
        return plugged;
    }

    public boolean isPresent()
    {
        return present;
    }

    private void read(Intent intent)
    {
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        // The level is scaled to percent: level 37 on a scale of 50 gives 74. A scale of zero or
        // less reports 100.
        level = (scale > 0) ? intent.getIntExtra(BatteryManager.EXTRA_LEVEL, scale) * 100 / scale : 100;
        // EXTRA_PLUGGED is nonzero for any power source and 0 on battery.
        plugged = 0 != intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, true);
    }

    @Override
    public void onReceive(Context c, Intent intent)
    {
        read(intent);
        if (null != listener)
        {
            listener.updateStatus(level, plugged, present);
        }
    }

    @Override
    public void onLowMemory()
    {
        if (null != listener)
        {
            listener.onMemoryLow();
        }
    }

    /**
     * Required by ComponentCallbacks; configuration changes do not affect the battery state.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    }
}
