package com.briroto.android.core;

/**
 * An item that subscribes to an observable.
 */
public interface Subscriber extends GCommon
{
}
