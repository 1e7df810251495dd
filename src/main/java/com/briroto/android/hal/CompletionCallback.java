package com.briroto.android.hal;

/**
 * Told when a submitted request has finished.
 */
public interface CompletionCallback
{
}
