/*
 * Holds one record's values in a public array sized by the attribute count. Each typed getter
 * casts its slot, so the numeric getters accept any Number and convert it, while a slot of the
 * wrong type throws ClassCastException.
 */
package prirotor;

/**
 * One record's attribute values, by attribute index. Enum values are held as their index.
 */
public final class Record {
    public final Object[] values;

    public Record(int attributeCount) {
        values = new Object[attributeCount];
    }

    public byte getByte(short index) {
        // The value is narrowed as Number.byteValue does, so an Integer 300 comes back as 44.
        return ((Number) values[index]).byteValue();
    }

    public short getShort(short index) {
        return ((Number) values[index]).shortValue();
    }

    public int getInt(short index) {
        return ((Number) values[index]).intValue();
    }

    public boolean getBoolean(short index) {
        return ((Boolean) values[index]).booleanValue();
    }

    public String getString(short index) {
        return (String) values[index];
    }

    public float getFloat(short index) {
        return ((Number) values[index]).floatValue();
    }

    public double getDouble(short index) {
        return ((Number) values[index]).doubleValue();
    }
}
