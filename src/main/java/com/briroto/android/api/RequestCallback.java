package com.briroto.android.api;

/**
 * Told whether a started request succeeded.
 */
public interface RequestCallback
{
    public void complete(boolean success);
}
