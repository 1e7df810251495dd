/*
 * A Vector that also meets GArray, adding length, at and a clone that builds a new HalVector
 * holding the same element references.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GArray;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

public class HalVector extends Vector implements GArray {
    private static final long serialVersionUID = 1L;

    public HalVector() {
        super();
    }

    public HalVector(int capacity) {
        super(capacity);
    }

    public HalVector(HalVector vector) {
        super(vector);
    }

    /**
     * Sorts in place, stably. Collections.sort calls this, so it must not call Collections.sort.
     */
    public void sort(Comparator comparator) {
        super.sort(comparator);
    }

    @Override
    public int length() {
        return size();
    }

    @Override
    public Object at(int pos) {
        // elementAt throws ArrayIndexOutOfBoundsException for a position outside 0 to length minus
        // one.
        return elementAt(pos);
    }

    @Override
    public GArray clone() {
        return new HalVector(this);
    }

    @Override
    public void removeRange(int fromIndex, int toIndex) {
        // Overridden only to make the range removal public; it removes from fromIndex up to, but
        // not including, toIndex.
        super.removeRange(fromIndex, toIndex);
    }

    @Override
    public Iterator iterator() {
        // Returns the iterator wrapped, so callers receive a DelegatingIterator.
        return new DelegatingIterator(super.iterator());
    }
}
