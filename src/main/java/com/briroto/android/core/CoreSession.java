package com.briroto.android.core;

/**
 * The core session a device module is started with; no member is called on it.
 */
public interface CoreSession extends GCommon
{
}
