package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.hal.BatteryListener;
import com.briroto.android.hal.BatteryProvider;

/**
 * Lets sync run or pauses it by the battery's level and charging.
 */
interface BatteryControl extends EventSink, BatteryListener
{
    public boolean setThresholds(int min, int max);

    public boolean isBatteryOk();

    public boolean allowsSync();

    public void forceEnable();

    public void start(SyncContext context);

    public void stop();

    public void refreshStatus();

    public BatteryProvider getBatteryProvider();

    public BatteryListener getListener();
}
