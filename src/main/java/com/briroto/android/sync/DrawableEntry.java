package com.briroto.android.sync;

/**
 * A drawable with an optional type. No member is called on it.
 */
public interface DrawableEntry
{
}
