/*
 * Wraps an Iterator and forwards hasNext and next. remove does nothing, so the wrapped collection
 * is never changed through it.
 */
package com.briroto.android.hal;

import java.util.Iterator;

class VectorIterator implements Iterator {
    private Iterator delegate;

    public VectorIterator(Iterator delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean hasNext() {
        return delegate.hasNext();
    }

    @Override
    public Object next() {
        return delegate.next();
    }

    @Override
    public void remove() {}
}
