package com.briroto.android.core;

/**
 * How locations are to be gathered: provider, mode, source, timeout and flags.
 */
public interface LocationProfile extends GCommon
{
}
