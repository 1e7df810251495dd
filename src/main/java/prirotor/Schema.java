package prirotor;

/**
 * The attributes of the records of a source: their names and types, by index.
 */
public final class Schema {
    private final String[] names;
    private final AttributeDescriptor[] descriptors;

    public Schema(String[] names, AttributeDescriptor[] descriptors) {
        this.names = names;
        this.descriptors = descriptors;
    }

    public short getAttributeIndex(String name) throws FilterException {
        for (short i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return i;
            }
        }
        throw new FilterException("Unknown attribute " + name);
    }

    public AttributeDescriptor getAttributeDescriptor(short index) {
        return descriptors[index];
    }
}
