package com.briroto.android.api;

/**
 * Receives the SDK's events: the source, the event type, its code and its data.
 */
public interface TicketListener
{
    public void onEvent(TicketSource source, int type, int code, Object data);
}
