/*
 * Holds provider, mode, source, timeout and flags as plain package-private fields, set one at a
 * time through the setters; no value is checked or derived.
 */
package com.briroto.android.sync;

import com.briroto.android.core.LocationProfile;

/**
 * Settings for gathering locations.
 */
class LocationProfileImpl implements LocationProfile
{
    void setProvider(int provider)  { this.provider = provider; }
    void setMode(int mode)          { this.mode = mode; }
    void setSource(int source)      { this.source = source; }
    void setTimeout(double timeout) { this.timeout = timeout; }
    void setFlags(int flags)        { this.flags = flags; }

    int provider;
    int mode;
    int source;
    double timeout;
    int flags;
}
