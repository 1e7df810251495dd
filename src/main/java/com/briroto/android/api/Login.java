package com.briroto.android.api;

/**
 * A log-in request, started like any Startable.
 */
public interface Login extends Startable
{
}
