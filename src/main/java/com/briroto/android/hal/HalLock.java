package com.briroto.android.hal;

import java.util.concurrent.locks.ReentrantLock;

/**
 * A mutual-exclusion lock: block() waits until the calling thread holds it, unblock() lets it go.
 */
public class HalLock
{
    private final ReentrantLock lock = new ReentrantLock();

    public void block()
    {
        lock.lock();
    }

    public void unblock()
    {
        lock.unlock();
    }
}
