package com.briroto.android.sync;

/**
 * An invite filled through its setters and fromJson.
 */
class InviteBuilderImpl extends InviteData implements InviteBuilder
{
    public InviteBuilderImpl(boolean persist)
    {
    }
}
