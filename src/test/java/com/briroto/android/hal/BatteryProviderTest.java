package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BatteryProviderTest
{
    private final StringBuilder heard = new StringBuilder();

    private static Intent battery(int level, int scale, int plugged)
    {
        return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
    }

    @Test
    public void batteryChangesAndLowMemoryReachTheListener()
    {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(battery(3, 12, 0));
        BatteryProvider provider = HalFactory.createBatteryProvider(app);
        provider.setListener(new BatteryListener() {
            @Override
            public void updateStatus(int level, boolean plugged, boolean present)
            {
                heard.append(level).append(plugged ? " plugged " : " battery ").append(present).append(';');
            }

            @Override
            public void onMemoryLow()
            {
                heard.append("low memory;");
            }
        });
        provider.start();
        assertEquals(25, provider.getLevel());

        app.sendBroadcast(battery(150, 200, BatteryManager.BATTERY_PLUGGED_USB));
        shadowOf(Looper.getMainLooper()).idle();
        app.onLowMemory();
        provider.stop();
        app.sendBroadcast(battery(1, 100, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("25 battery true;75 plugged true;low memory;", heard.toString());
    }
}
