package com.briroto.android.sync;

/**
 * Counts sync events by kind.
 */
interface Statistics
{
    public void increment(int counter);
}
