package com.briroto.android.hal;

import android.content.Context;

import com.briroto.android.core.CoreSession;

/**
 * Base implementation to fill in common methods that subclasses do not need to provide custom functionality
 * for specific to their implementation.
 */
class BaseModule implements HalModule
{
    /**
     * No-op defaults for HalModule, so subclasses override only what they need. m_manager and
     * m_session stay null until init() runs.
     */
    public BaseModule(Context context)
    {
        m_context = context;
    }

    @Override
    public void init(ModuleCallback manager, CoreSession session)
    {
        m_manager = manager;
        m_session = session;
    }

    public void setActive(boolean active)
    {
    }

    @Override
    public void stop()
    {
    }

    @Override
    public void refresh()
    {
    }

    @Override
    public HalVector getDefaultResult()
    {
        // Modules that do not override this supply no default result.
        return null;
    }

    /** Callback interface to return results to. */
    protected ModuleCallback m_manager;

    /** Core object supplied at initialization. */
    protected CoreSession m_session;

    /** Android context for module. */
    protected Context m_context;
}
