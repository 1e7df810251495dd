package com.briroto.android.hal;

/**
 * Told of battery changes and of low memory.
 */
public interface BatteryListener
{
    /**
     * @param level charge in percent
     */
    void updateStatus(int level, boolean plugged, boolean present);

    void onMemoryLow();
}
