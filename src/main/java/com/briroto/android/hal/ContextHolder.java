package com.briroto.android.hal;

import android.content.Context;

/**
 * Holds the Android context that the library's device services run in.
 */
public interface ContextHolder
{
    Context getContext();
}
