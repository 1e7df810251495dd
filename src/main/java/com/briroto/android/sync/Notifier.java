package com.briroto.android.sync;

/**
 * Tells the hub's listeners what sync changed (flags such as 2048 locations posted, 32768 tickets
 * updated).
 */
interface Notifier
{
    public void raise(int flags);
}
