/*
 * Counts how many times each object has been retained, keyed in a Hashtable by the object's equals
 * and hashCode. retain() adds one, and release() subtracts one and drops the entry when the count
 * reaches zero, so keys() lists only objects with a positive count. The array helpers apply the
 * same steps to every element in turn.
 */
package com.briroto.android.sync;

class RefCounter implements com.briroto.android.core.GCommon
{
    public RefCounter()
    {
        counts = new java.util.Hashtable();
    }

    public void retainAll(com.briroto.android.core.GArray array)
    {
        int count = array.length();
        for (int ii = 0; ii < count; ++ii)
        {
            retain(array.at(ii));
        }
    }

    public void releaseAll(com.briroto.android.core.GArray array)
    {
        int count = array.length();
        for (int ii = 0; ii < count; ++ii)
        {
            release(array.at(ii));
        }
    }

    public void clear()
    {
        counts.clear();
    }

    public int retain(Object ref)
    {
        Long value = (Long)counts.get(ref);

        long result;
        if (null == value)
        {
            result = 1;
        }
        else
        {
            result = value.longValue() + 1;
        }

        counts.put(ref, Long.valueOf(result));
        // Returns the new count; two retains of one object return 1 and then 2.
        return (int)result;
    }

    public int release(Object ref)
    {
        int ret;

        Long value = (Long)counts.get(ref);
        if (null == value)
        {
            // -1 means the object had no count, either because it was never retained or because it
            // was already released to zero.
            ret = -1;
        }
        else
        {
            long result = value.longValue() - 1;
            if (0 == result)
            {
                counts.remove(ref);
            }
            else
            {
                counts.put(ref, Long.valueOf(result));
            }
            ret = (int)result;
        }

        return ret;
    }

    public int count(Object ref)
    {
        Long value = (Long)counts.get(ref);
        return (null == value) ? 0 : (int)value.longValue();
    }

    public java.util.Enumeration keys()
    {
        return counts.keys();
    }

    private java.util.Hashtable counts;
}
