package com.briroto.android.sync;

/**
 * What an extension tells its manager.
 */
interface ExtensionHost
{
    public void activated(Extension extension);

    public void deactivated(Extension extension);
}
