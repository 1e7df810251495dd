/*
 * Lets the hub register extensions, then start, stop and toggle them as one group against a ticket
 * source.
 */
package com.briroto.android.sync;

import com.briroto.android.api.TicketSource;

/**
 * The hub's extensions.
 */
interface ExtensionRegistry
{
    public void addExtension(Extension extension);

    public void start(TicketSource source);

    public void stop();

    public void setActive(boolean active);
}
