package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * Why a ticket ended; no member is called on it.
 */
public interface Cause extends GCommon
{
}
