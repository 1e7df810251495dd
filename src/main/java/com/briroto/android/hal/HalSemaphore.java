package com.briroto.android.hal;

import java.util.concurrent.Semaphore;

/**
 * A counting semaphore that starts with no permits.
 */
public class HalSemaphore
{
    private final Semaphore semaphore = new Semaphore(0);

    /**
     * Waits for one permit.
     */
    public void acquire()
    {
        semaphore.acquireUninterruptibly();
    }

    public void release(int permits)
    {
        semaphore.release(permits);
    }
}
