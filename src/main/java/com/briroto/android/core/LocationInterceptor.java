package com.briroto.android.core;

/**
 * Sees a provider's fixes before its listener; no member is called on it.
 */
public interface LocationInterceptor extends GCommon
{
}
