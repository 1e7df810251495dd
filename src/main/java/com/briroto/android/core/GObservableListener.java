package com.briroto.android.core;

/**
 * Done listener of an observable; no member is called on it.
 */
public interface GObservableListener
{
}
