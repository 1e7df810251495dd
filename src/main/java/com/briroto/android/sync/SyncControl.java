/*
 * A ticket listener that is attached to a hub and later stopped, and that offers two ways to
 * submit a request with a completion callback, one of them also taking a token.
 */
package com.briroto.android.sync;

import com.briroto.android.api.TicketListener;
import com.briroto.android.hal.CompletionCallback;

/**
 * Holds requests until the engine is logged in.
 */
interface SyncControl extends TicketListener
{
    public void attach(SyncContext context);

    public void stop();

    public void submit(SyncRequest request, CompletionCallback callback);

    public void submitWhenReady(String token, SyncRequest request, CompletionCallback callback);
}
