package com.briroto.android.core;

/**
 * Saved state of a ticket; no member is called on it.
 */
public interface StateSnapshot extends GCommon
{
}
