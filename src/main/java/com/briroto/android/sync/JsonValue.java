/*
 * Holds one JSON value of any kind and lets it be read, built and changed in place through the
 * GJson interface. The type code chosen at construction decides which fields carry data: an array
 * keeps its children in a HalVector and a map keeps them in a Hashtable, while scalars use the
 * number, boolean and string fields. Keyed and indexed accessors first check that the right
 * container exists and otherwise return a default. The put and push helpers wrap plain Java values
 * in new JsonValue children, and the set methods switch the type of an existing value and drop any
 * container it had.
 */
package com.briroto.android.sync;

// Type codes: 1 array, 2 map, 4 double, 8 long, 16 boolean, 32 string, 64 null
public class JsonValue implements com.briroto.android.core.GJson
{
    public JsonValue(int type)
    {
        this.type = type;
        // Only codes 1 and 2 get a container. Any other code leaves both null, so size() is 0,
        // every keyed or indexed call returns its default or does nothing, and the scalar fields
        // keep their zero defaults.
        this.arrayValue = (1 == type) ? new com.briroto.android.hal.HalVector() : null;
        this.objectValue = (2 == type) ? new java.util.Hashtable() : null;
    }

    public JsonValue(double value)
    {
        this.type = 4;

        this.doubleValue = value;
        // The long view is cast from the double, which truncates toward zero: 2.9 gives getLong()
        // 2, -2.9 gives -2, and NaN gives 0.
        this.longValue = (long)value;
    }

    public JsonValue(long value)
    {
        this.type = 8;

        this.longValue = value;
        // Every long can also be read as a double, but magnitudes above 2^53 may round; 2^53+1
        // reads back as 2^53.
        this.doubleValue = value;
    }

    public JsonValue(boolean value)
    {
        this.type = 16;
        this.boolValue = value;
    }

    public JsonValue(String value)
    {
        this.type = 32;
        this.stringValue = value;
    }

    public JsonValue()
    {
        this.type = 64;

        // A null value reads as NaN through getDouble() and as 0 through getLong().
        this.doubleValue = Double.NaN;
    }

    /* GJson implementation. */
    @Override
    public int getType()
    {
        return type;
    }

    @Override
    public boolean isArray()
    {
        return (1 == type);
    }

    @Override
    public boolean isNullValue()
    {
        return (64 == type);
    }

    @Override
    public boolean isBooleanValue()
    {
        return (16 == type);
    }

    @Override
    public boolean isNumberValue()
    {
        // Only type 4 counts here. A value built from a long is type 8 and answers true from
        // isLongValue() instead, though both types carry the double and long views.
        return (4 == type);
    }

    @Override
    public boolean isStringValue()
    {
        return (32 == type);
    }

    @Override
    public boolean isObjectValue()
    {
        return (2 == type);
    }

    @Override
    public boolean isLongValue()
    {
        return (8 == type);
    }

    @Override
    public int size()
    {
        // Scalars and null have no container, so they report size 0.
        int ret = 0;

        if (null != arrayValue)
        {
            ret = arrayValue.size();
        }
        else if (null != objectValue)
        {
            ret = objectValue.size();
        }

        return ret;
    }

    @Override
    public double getDouble()
    {
        return doubleValue;
    }

    @Override
    public long getLong()
    {
        return longValue;
    }

    @Override
    public boolean getBool()
    {
        return boolValue;
    }

    @Override
    public boolean isEmptyValue()
    {
        // This is the same test as isNullValue(): only type 64 counts as empty, and an empty
        // string, array or map does not.
        return (64 == type);
    }

    @Override
    public String getString()
    {
        return stringValue;
    }

    @Override
    public com.briroto.android.core.GJson getObject(String key)
    {
        com.briroto.android.core.GJson ret = null;

        if (null != objectValue)
        {
            // Hashtable rejects a null key with NullPointerException, so every keyed method needs
            // a non-null key.
            ret = (com.briroto.android.core.GJson)objectValue.get(key);
        }

        return ret;
    }

    @Override
    public double getDouble(String key)
    {
        // A missing key or a non-map value gives 0.0, which looks the same as a stored zero;
        // hasKey() tells them apart.
        double ret = 0.0;

        if (null != objectValue)
        {
            com.briroto.android.core.GJson value = (com.briroto.android.core.GJson)objectValue.get(key);
            if (null != value)
            {
                ret = value.getDouble();
            }
        }

        return ret;
    }

    @Override
    public long getLong(String key)
    {
        long ret = 0;

        if (null != objectValue)
        {
            com.briroto.android.core.GJson value = (com.briroto.android.core.GJson)objectValue.get(key);
            if (null != value)
            {
                ret = value.getLong();
            }
        }

        return ret;
    }

    @Override
    public boolean isNullKey(String key)
    {
        boolean ret = false;

        if (null != objectValue)
        {
            com.briroto.android.core.GJson value = (com.briroto.android.core.GJson)objectValue.get(key);
            if (null != value)
            {
                // This is false when the key is absent, and true only when the key is present and
                // holds a null value.
                ret = value.isEmptyValue();
            }
        }

        return ret;
    }

    @Override
    public String getString(String key)
    {
        String ret = null;

        if (null != objectValue)
        {
            com.briroto.android.core.GJson value = (com.briroto.android.core.GJson)objectValue.get(key);
            if (null != value)
            {
                ret = value.getString();
            }
        }

        return ret;
    }

    @Override
    public java.util.Enumeration getKeys()
    {
        // A value that is not a map returns null here, not an empty enumeration.
        return (null != objectValue) ? objectValue.keys() : null;
    }

    @Override
    public boolean hasKey(String key)
    {
        return (null != objectValue) ? objectValue.containsKey(key) : false;
    }

    @Override
    public com.briroto.android.core.GJson getObjectAt(int index)
    {
        com.briroto.android.core.GJson ret = null;

        // An index at or past the end, or a value that is not an array, returns null; the other
        // indexed getters use the same size test.
        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            ret = (com.briroto.android.core.GJson)arrayValue.elementAt(index);
        }

        return ret;
    }

    @Override
    public double getDouble(int index)
    {
        double ret = 0.0;

        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            ret = ((com.briroto.android.core.GJson)arrayValue.elementAt(index)).getDouble();
        }

        return ret;
    }

    @Override
    public long getLong(int index)
    {
        long ret = 0;

        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            ret = ((com.briroto.android.core.GJson)arrayValue.elementAt(index)).getLong();
        }

        return ret;
    }

    @Override
    public boolean hasValueAt(int index)
    {
        boolean ret = false;

        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            // This is true only when the element exists and is a null value (type 64).
            ret = ((com.briroto.android.core.GJson)arrayValue.elementAt(index)).isEmptyValue();
        }

        return ret;
    }

    @Override
    public String getString(int index)
    {
        String ret = null;

        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            ret = ((com.briroto.android.core.GJson)arrayValue.elementAt(index)).getString();
        }

        return ret;
    }

    @Override
    public void setDouble(double value)
    {
        // The set methods change the value in place. They replace the type and clear the string
        // and both containers, so a map or array loses its children, and later put, push or keyed
        // reads act as they would on a scalar.
        this.type = 4;

        this.doubleValue = value;
        // Both numeric views are kept in step, so getLong() and getDouble() agree after either
        // numeric setter, as they do after the constructors.
        this.longValue = (long)value;
        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public void set(long value)
    {
        this.type = 8;

        this.longValue = value;
        this.doubleValue = value;
        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public void set(boolean value)
    {
        this.type = 16;

        // Setting a boolean or a string leaves the old numeric fields as they were, so getDouble()
        // still returns the previous number.
        this.boolValue = value;
        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public void setString(String value)
    {
        this.type = 32;

        this.stringValue = value;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public void reset()
    {
        // reset() does not restore NaN as the null constructor does; the numeric and boolean
        // fields keep their last values.
        this.type = 64;

        this.stringValue = null;
        this.arrayValue = null;
        this.objectValue = null;
    }

    @Override
    public void putObject(String key, com.briroto.android.core.GJson value)
    {
        if (null != objectValue)
        {
            // Hashtable also rejects a null value, so putObject(key, null) throws, while putNull()
            // stores a null JsonValue instead. A repeated key replaces the earlier entry.
            objectValue.put(key, value);
        }
    }

    @Override
    public void put(String key, double value)
    {
        if (null != objectValue)
        {
            // Each scalar put wraps the value in a new child JsonValue of the matching type.
            objectValue.put(key, new JsonValue(value));
        }
    }

    @Override
    public void put(String key, long value)
    {
        if (null != objectValue)
        {
            objectValue.put(key, new JsonValue(value));
        }
    }

    @Override
    public void put(String key, boolean value)
    {
        if (null != objectValue)
        {
            objectValue.put(key, new JsonValue(value));
        }
    }

    @Override
    public void put(String key, String value)
    {
        if (null != objectValue)
        {
            objectValue.put(key, new JsonValue(value));
        }
    }

    @Override
    public void putNull(String key)
    {
        if (null != objectValue)
        {
            objectValue.put(key, new JsonValue());
        }
    }

    @Override
    public void remove(String key)
    {
        if (null != objectValue)
        {
            objectValue.remove(key);
        }
    }

    @Override
    public void addObject(com.briroto.android.core.GJson value)
    {
        if (null != arrayValue)
        {
            arrayValue.addElement(value);
        }
    }

    @Override
    public void pushDouble(double value)
    {
        if (null != arrayValue)
        {
            arrayValue.addElement(new JsonValue(value));
        }
    }

    @Override
    public void pushLong(long value)
    {
        if (null != arrayValue)
        {
            arrayValue.addElement(new JsonValue(value));
        }
    }

    @Override
    public void pushBoolean(boolean value)
    {
        if (null != arrayValue)
        {
            arrayValue.addElement(new JsonValue(value));
        }
    }

    @Override
    public void pushString(String value)
    {
        if (null != arrayValue)
        {
            arrayValue.addElement(new JsonValue(value));
        }
    }

    @Override
    public void insertObjectAt(int index, com.briroto.android.core.GJson value)
    {
        // Insertion accepts an index equal to the size, which appends. The put...At setters below
        // need an index below the size, so they can only replace existing elements and never grow
        // the array.
        if ((null != arrayValue) && (arrayValue.size() >= index))
        {
            arrayValue.insertElementAt(value, index);
        }
    }

    @Override
    public void putObjectAt(int index, com.briroto.android.core.GJson value)
    {
        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            arrayValue.setElementAt(value, index);
        }
    }

    @Override
    public void putDoubleAt(int index, double value)
    {
        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            arrayValue.setElementAt(new JsonValue(value), index);
        }
    }

    @Override
    public void putLongAt(int index, long value)
    {
        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            arrayValue.setElementAt(new JsonValue(value), index);
        }
    }

    @Override
    public void put(int index, boolean value)
    {
        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            arrayValue.setElementAt(new JsonValue(value), index);
        }
    }

    @Override
    public void putStringAt(int index, String value)
    {
        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            arrayValue.setElementAt(new JsonValue(value), index);
        }
    }

    @Override
    public void setNullAt(int index)
    {
        if ((null != arrayValue) && (arrayValue.size() > index))
        {
            arrayValue.setElementAt(new JsonValue(), index);
        }
    }

    @Override
    public void remove(int index)
    {
        if (null != arrayValue)
        {
            arrayValue.removeElementAt(index);
        }
    }

    @Override
    public void removeObject(com.briroto.android.core.GJson value)
    {
        if (null != arrayValue)
        {
            arrayValue.removeElement(value);
        }
    }

    /* Data. */
    private int type;

    /**
     * At most one container is non-null, and it matches the type: arrayValue for 1 and objectValue
     * for 2.
     */
    private com.briroto.android.hal.HalVector arrayValue;
    private java.util.Hashtable objectValue;

    private double doubleValue;
    private long longValue;
    private boolean boolValue;
    private String stringValue;
}
