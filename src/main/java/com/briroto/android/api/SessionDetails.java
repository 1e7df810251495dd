package com.briroto.android.api;

/**
 * More about a session than its list entry shows.
 */
public interface SessionDetails
{
}
