/*
 * Wraps an enumeration so that each element is converted only when nextElement asks for it;
 * nothing is cached, so each call runs the transformer once.
 */
package com.briroto.android.sync;

import java.util.Enumeration;

/**
 * Enumerates a source's elements through a transformer.
 */
class MappedEnumeration implements Enumeration
{
    public MappedEnumeration(MappedArray owner, Enumeration source, Transformer converter)
    {
        mSource = source;
        mConverter = converter;
    }

    @Override
    public boolean hasMoreElements()
    {
        return mSource.hasMoreElements();
    }

    @Override
    public Object nextElement()
    {
        return mConverter.transform(mSource.nextElement());
    }

    private final Enumeration mSource;
    private final Transformer mConverter;
}
