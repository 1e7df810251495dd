/*
 * Empty DrawableEntry; the type and drawable passed in are not kept.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GDrawable;

class DrawableEntryImpl implements DrawableEntry
{
    public DrawableEntryImpl(String type, GDrawable drawable)
    {
    }
}
