/*
 * Wraps an iterator and converts each element as next returns it, with one transformer call per
 * element; hasNext just asks the source, so the mapped view ends when the source does.
 */
package com.briroto.android.sync;

import java.util.Iterator;

/**
 * Iterates a source's elements through a transformer; the view is read-only.
 */
class MappedIterator implements Iterator
{
    public MappedIterator(MappedArray owner, Iterator source, Transformer converter)
    {
        mSource = source;
        mConverter = converter;
    }

    @Override
    public boolean hasNext()
    {
        return mSource.hasNext();
    }

    @Override
    public Object next()
    {
        return mConverter.transform(mSource.next());
    }

    private final Iterator mSource;
    private final Transformer mConverter;
}
