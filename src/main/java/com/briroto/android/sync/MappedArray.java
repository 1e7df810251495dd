/*
 * Presents another GArray through a Transformer without copying it. Length comes straight from the
 * source, and each element is converted only when read by index, enumeration or iterator. Later
 * changes to the source therefore show through.
 */
package com.briroto.android.sync;

import com.briroto.android.core.GArray;
import com.briroto.android.hal.HalVector;

import java.util.Enumeration;
import java.util.Iterator;

class MappedArray implements GArray
{
    private GArray source;
    private Transformer converter;

    public MappedArray(GArray source, Transformer converter)
    {
        this.source = source;
        this.converter = converter;
    }

    @Override
    public int length()
    {
        return source.length();
    }

    @Override
    public Object at(int index)
    {
        // Each read calls the converter again and caches nothing.
        Object sourceObject = source.at(index);
        return converter.transform(sourceObject);
    }

    @Override
    public Enumeration elements()
    {
        Enumeration sourceValues = source.elements();
        return new MappedEnumeration(this, sourceValues, converter);
    }

    @Override
    public GArray clone()
    {
        //  A clone of this array holds the mapped values in a new array.
        int count = source.length();
        // The snapshot converts every element now, so it stops following the source.
        HalVector copy = new HalVector(count);
        for (int ii = 0; ii < count; ++ii) {
            Object sourceObject = source.at(ii);
            copy.addElement(converter.transform(sourceObject));
        }
        return copy;
    }

    @Override
    public Iterator iterator()
    {
        return new MappedIterator(this, source.iterator(), converter);
    }
}
