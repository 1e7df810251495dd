package com.briroto.android.core;

/**
 * An image the library hands to its callers (a contact photo, a fetched picture).
 */
public interface GDrawable
{
}
