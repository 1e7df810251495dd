package com.briroto.android.lite;

/**
 * The lite view of a ticket source; no member is called on it.
 */
public interface GBrirotoLite
{
}
