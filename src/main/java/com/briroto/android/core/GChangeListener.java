package com.briroto.android.core;

/**
 * Change listener of an observable; no member is called on it.
 */
public interface GChangeListener
{
}
