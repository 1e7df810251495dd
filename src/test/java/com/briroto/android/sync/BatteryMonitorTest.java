/*
 * Drives a BatteryMonitor with fake battery broadcasts and checks when it allows sync, which hub
 * calls it makes and what it logs under "battery" in the diagnostics. Each step depends on the one
 * before: thresholds are set after start, and the level moves from low, to between the thresholds,
 * to plugged in, to low again with a forced override. RecordingHub counts the hub calls.
 */
package com.briroto.android.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Intent;
import android.os.BatteryManager;

/**
 * The battery pausing sync when low and unplugged, and resuming it when charged or plugged in.
 */
@RunWith(RobolectricTestRunner.class)
public class BatteryMonitorTest
{
    private static void battery(int level, boolean plugged)
    {
        // The scale is fixed at 100, so the level reads straight as a percentage; plugged maps to
        // AC, otherwise 0 for unplugged.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
            .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
            .putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
        // Robolectric delivers broadcasts on the main looper, so idling it here runs the monitor's
        // receiver before the caller asserts.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
    }

    @Test
    public void lowBatteryPausesSyncUntilChargedOrForced()
    {
        RecordingHub fake = new RecordingHub();
        BatteryMonitor monitor = new BatteryMonitor();
        // Forcing before start does nothing yet.
        monitor.forceEnable();
        monitor.start(fake.hub());
        // A low mark of 20 with a resume mark of 50 is accepted, while a low mark above the resume
        // mark (60 > 50) is refused.
        assertTrue(monitor.setThresholds(20, 50));
        assertFalse(monitor.setThresholds(60, 50));

        battery(15, false);
        assertFalse(monitor.allowsSync());
        // Entering the pause makes exactly one updateSyncState call on the hub.
        assertEquals(1, fake.calls("updateSyncState").size());
        assertEquals("low", fake.diagnostics.getEvent("battery").getString("state"));

        // Between the thresholds the pause holds; plugging in lifts it.
        battery(35, false);
        assertFalse(monitor.allowsSync());
        battery(35, true);
        assertTrue(monitor.allowsSync());
        // Plugging in lifts the pause and makes exactly one doPost call.
        assertEquals(1, fake.calls("doPost").size());

        battery(10, false);
        monitor.forceEnable();
        assertTrue(monitor.allowsSync());
        // At level 10, forcing lets sync run, yet isBatteryOk still reports the real low state; at
        // 55, above the resume mark of 50, it turns true.
        assertFalse(monitor.isBatteryOk());
        assertEquals("force", fake.diagnostics.getEvent("battery").getString("state"));
        battery(55, false);
        assertTrue(monitor.isBatteryOk());
        monitor.stop();
        fake.queue.shutdown(false);
    }
}
