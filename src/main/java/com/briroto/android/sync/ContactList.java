package com.briroto.android.sync;

/**
 * A list of contacts (sync.Contact). No member is called on it.
 */
public interface ContactList
{
}
