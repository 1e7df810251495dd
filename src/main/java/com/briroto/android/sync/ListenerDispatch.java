/*
 * Captures one event's emitter, level, event and data so that it can be posted as a Runnable. When
 * it runs, the values are handed unchanged to the list's eventsOccurred on whichever thread runs
 * it.
 */
package com.briroto.android.sync;

import com.briroto.android.lite.GBrirotoLite;

/**
 * A lite event held back until the list's scheduler runs it.
 */
class ListenerDispatch implements Runnable
{
    public ListenerDispatch(ListenerList list, GBrirotoLite emitter, int level, Object event, Object data)
    {
        mList = list;
        mEmitter = emitter;
        mLevel = level;
        mEvent = event;
        mData = data;
    }

    @Override
    public void run()
    {
        mList.eventsOccurred(mEmitter, mLevel, mEvent, mData);
    }

    private final ListenerList mList;
    private final GBrirotoLite mEmitter;
    private final int mLevel;
    private final Object mEvent;
    private final Object mData;
}
