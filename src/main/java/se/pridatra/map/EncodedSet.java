package se.pridatra.map;

/**
 * A decoded payload (the codec's result) that a list row can show, with the bitmap made from
 * it once one is loaded.
 */
public final class EncodedSet {
    public final Object values;
    public Object bitmap;

    public EncodedSet(Object values) {
        this.values = values;
    }

    /** The number of values: the length of an array, the size of a collection, else 1 (0 for none). */
    public int count() {
        if (values == null) {
            return 0;
        }
        if (values.getClass().isArray()) {
            return java.lang.reflect.Array.getLength(values);
        }
        if (values instanceof java.util.Collection) {
            return ((java.util.Collection) values).size();
        }
        return 1;
    }
}
