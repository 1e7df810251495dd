package com.briroto.android.sync;

/**
 * Work done in two steps: processAndPause on a background thread, then notifyRecipients on the
 * context's thread. Setting aborted stops it.
 */
abstract class BackgroundJob
{
    protected volatile boolean aborted;

    public abstract void processAndPause();

    public abstract void notifyRecipients();

    /**
     * @return whether the job may run now
     */
    public abstract boolean isReady();
}
