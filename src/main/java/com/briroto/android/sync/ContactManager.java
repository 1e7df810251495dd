package com.briroto.android.sync;

/**
 * The device's contacts for one account. No member is called on it.
 */
public interface ContactManager
{
}
