package com.briroto.android.sync;

import com.briroto.android.api.EventSink;
import com.briroto.android.api.TicketSource;

/**
 * An event held back until the source's handler thread runs it, then handed to its sink again.
 */
class DeferredEvent implements Runnable
{
    public DeferredEvent(EventSink sink, TicketSource source, int type, int code, Object data)
    {
        mSink = sink;
        mSource = source;
        mType = type;
        mCode = code;
        mData = data;
    }

    @Override
    public void run()
    {
        mSink.onEvent(mSource, mType, mCode, mData);
    }

    private final EventSink mSink;
    private final TicketSource mSource;
    private final int mType;
    private final int mCode;
    private final Object mData;
}
