package com.briroto.android.sync;

/**
 * An invite made for population through its setters (CoreFactory.createInviteBuilder).
 */
public interface InviteBuilder extends InviteEntry
{
}
