package com.briroto.android.sync;

/**
 * A user's sharing preferences: the user and the ticket they share by default. No member is called on it.
 */
public interface Preferences
{
}
