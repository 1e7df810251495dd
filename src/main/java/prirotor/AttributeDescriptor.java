package prirotor;

/**
 * The type of an attribute: 0 byte, 2 short, 3 enum, 4 int, 6 boolean, 8 string, 9 float,
 * 10 double.
 */
public final class AttributeDescriptor {
    private final int type;
    private final String[] enumValues;

    /** enumValues names the values of an enum attribute, in index order; null for other types. */
    public AttributeDescriptor(int type, String[] enumValues) {
        this.type = type;
        this.enumValues = enumValues;
    }

    public int getType() {
        return type;
    }

    public boolean isString() {
        return type == 8;
    }

    public boolean isEnum() {
        return type == 3;
    }

    public boolean isNumeric() {
        switch (type) {
            case 0: case 2: case 4: case 6: case 9: case 10:
                return true;
            default:
                return false;
        }
    }

    public int getEnumCount() {
        return enumValues.length;
    }

    public String getEnumValue(short index) {
        return enumValues[index];
    }
}
