package com.briroto.android.sync;

import com.briroto.android.core.GJson;

/**
 * The hub's diagnostic log: the last event of each kind.
 */
class Diagnostics
{
    private final java.util.Hashtable events = new java.util.Hashtable();

    public void logEvent(String kind, GJson details)
    {
        events.put(kind, details);
        ErrorReporter.log(3, "[" + kind + "] " + com.briroto.android.json.JsonUtil.serialize(details));
    }

    public GJson getEvent(String kind)
    {
        return (GJson) events.get(kind);
    }
}
