package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;
import com.briroto.android.hal.HalVector;
import com.briroto.android.hal.StringUtils;

/**
 * Manages a set of extensions and tracks which one is active.
 */
class ExtensionManager implements ExtensionHost, ExtensionRegistry
{
    /**
     * Constructs an extension manager.
     */
    public ExtensionManager()
    {
        // Initialize members.
        _extensions = new HalVector();
        // Starts inactive, so an extension added after start() is deactivated at once until
        // setActive(true) is called.
        _active = false;
    }

    /**
     * {@inheritDoc}
     */
    public void addExtension(
        final Extension extension)
    {
        // Add this extension to the list.
        _extensions.addElement(extension);

        // If we've got a source, start up this extension.
        if (_listener != null)
        {
            // Initialize this extension.
            extension.start(_listener, getSelf());

            // If we're not active, deactivate this extension.
            if (_active == false)
            {
                // Deactivate this extension.
                extension.setActive(false);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void extensionActiveChanged(
        final Extension extension,
        boolean active)
    {
        // Do nothing.
    }

    /**
     * {@inheritDoc}
     */
    public void start(
        final TicketSource listener)
    {
        // Save this listener.
        _listener = listener;

        // Notify each extension to start.
        ExtensionHost self = getSelf();
        // _listener is saved before this loop, so extensions added later through addExtension are
        // started as well.
        for (int i = 0, size = _extensions.size(); i < size; ++i)
        {
            // Start up this extension.
            ((Extension)_extensions.elementAt(i)).start(_listener, self);
        }
    }

    /**
     * {@inheritDoc}
     */
    public void stop()
    {
        // Notify each extension to stop.
        for (int i = 0, size = _extensions.size(); i < size; ++i)
        {
            // Stop this extension.
            ((Extension)_extensions.elementAt(i)).stop();
        }
        // The list is emptied after stopping, so a later start() starts nothing until extensions
        // are added again.
        _extensions.removeAllElements();

        // Clean up.
        _listener = null;
        // Forgetting the active extension means a later activated() logs no conflict.
        _activeExtension = null;
    }

    /**
     * {@inheritDoc}
     */
    public void setActive(
        boolean isActive)
    {
        // Check for a change.
        if (_active != isActive)
        {
            // Save the new active state.
            _active = isActive;

            // Pass the new state to each extension.
            for (int i = 0, size = _extensions.size(); i < size; ++i)
            {
                // Update this extension.
                ((Extension)_extensions.elementAt(i)).setActive(_active);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setDefaultExtension(
        String extensionName)
    {
        // Save name.
        _defaultExtensionName = extensionName;
    }

    /**
     * {@inheritDoc}
     */
    public void activated(
        final Extension extension)
    {
        // Only a different extension counts as a conflict, and reactivating the current one is
        // silent. The new extension replaces the old one even after logging.
        if ((_activeExtension != null) && (_activeExtension != extension))
        {
            ErrorReporter.log(5, "[ExtensionManager.activated] Attempting to activate extension " + extension.getName() + " while extension " + _activeExtension.getName() + " is active");
        }
        _activeExtension = extension;

        // Needs start() to have set _listener. The source is told to select the newly active
        // extension's key.
        _listener.selectExtension(_activeExtension.getKey());

    }

    /**
     * {@inheritDoc}
     */
    public void deactivated(
        final Extension extension)
    {
        // A deactivation from an extension that is not the active one is only logged and changes
        // nothing. With no active extension, the default is selected.
        if ((_activeExtension != null) && (_activeExtension != extension))
        {
            ErrorReporter.log(5, "[ExtensionManager:deactivated] Attempting to deactivate extension " + extension.getName() + " while extension " + _activeExtension.getName() + " is active");
        }
        else
        {
            _activeExtension = null;

            // Falls back to the name from setDefaultExtension, which stays null if that was never
            // called.
            _listener.selectExtension(_defaultExtensionName);
        }
    }

    private ExtensionHost getSelf()
    {
        return (ExtensionHost)this;
    }

    private TicketSource _listener;
    private String _defaultExtensionName;
    private Extension _activeExtension;
    private HalVector _extensions;

    /**
     * Last state given to setActive. Extensions are only updated when it changes.
     */
    private boolean _active;
}
