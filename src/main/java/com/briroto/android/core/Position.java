package com.briroto.android.core;

/**
 * A named position; no member is called on it.
 */
public interface Position extends GCommon
{
}
