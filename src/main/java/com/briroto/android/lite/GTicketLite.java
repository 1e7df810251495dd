package com.briroto.android.lite;

/**
 * The lite view of a ticket; no member is called on it.
 */
public interface GTicketLite
{
}
