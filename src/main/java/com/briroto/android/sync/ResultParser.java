package com.briroto.android.sync;

import com.briroto.android.json.JsonBuilder;
import com.briroto.android.json.JsonListenerAdapter;
import com.briroto.android.json.JsonToken;

/**
 * Walks a server reply phase by phase, a phase being the depth of the object or array that opens
 * or closes: 1 the reply ("result"), 2 its body ("meta" with "time", "error" and "error_detail",
 * and "response"), 3 a list of results in it, 4 one entry of that list. A subclass may push a
 * listener of its own on runner for an entry; it pops itself at the entry's end.
 */
abstract class ResultParser extends JsonListenerAdapter
{
    /** The parser that this walk is pushed on. */
    JsonBuilder runner;
    protected String fieldName;
    public String resultValue;
    public long timeValue;
    public String errorValue;
    public String errorDetail;

    public abstract boolean onPhaseStart(int phase);

    /** A container of the phase closed: wrap up what it held. */
    public abstract boolean onPhaseEnd(int phase);

    /** Called after onPhaseEnd, as the walk leaves the phase. */
    public abstract boolean onPhaseFinish(int phase);

    /** A value of a field (fieldName) of the phase's object, or of an element of its array. */
    public abstract boolean parseField(int phaseBeginning, JsonToken token);

    @Override
    public boolean startObject(int depth)
    {
        return onPhaseStart(depth);
    }

    @Override
    public boolean startArray(int depth)
    {
        return onPhaseStart(depth);
    }

    @Override
    public boolean endObject(int depth)
    {
        return onPhaseEnd(depth) && onPhaseFinish(depth);
    }

    @Override
    public boolean endArray(int depth)
    {
        return onPhaseEnd(depth) && onPhaseFinish(depth);
    }

    @Override
    public boolean key(int depth, String key)
    {
        fieldName = key;
        return true;
    }

    @Override
    public boolean value(int depth, JsonToken token)
    {
        return parseField(depth, token);
    }
}
