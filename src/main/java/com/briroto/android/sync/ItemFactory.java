package com.briroto.android.sync;

import com.briroto.android.core.GCommon;

/**
 * Builds the entries of an ItemCollection; no member is called on it.
 */
public interface ItemFactory extends GCommon
{
}
