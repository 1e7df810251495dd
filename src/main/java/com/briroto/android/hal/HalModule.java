package com.briroto.android.hal;

import com.briroto.android.core.CoreSession;

/**
 * A plug-in of the device layer: started with the callback to report to and the core session,
 * refreshed and stopped by its host.
 */
interface HalModule
{
    public void init(ModuleCallback manager, CoreSession session);

    public void stop();

    public void refresh();

    /** @return what the module reports before it has any result, or null */
    public HalVector getDefaultResult();
}
