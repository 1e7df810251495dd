package com.briroto.android.sync;

/**
 * The messages the user has sent, newest first.
 */
interface MessageHistory
{
    public void addMessage(String message);
}
