package com.briroto.android.core;

/**
 * Common base type of the library's objects; it has no members.
 */
public interface GCommon
{
}
