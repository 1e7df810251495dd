package com.briroto.android.api;

import com.briroto.android.core.GCommon;

/**
 * How a ticket's owner travels; no member is called on it.
 */
public interface TravelMode extends GCommon
{
}
