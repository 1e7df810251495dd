/*
 * Encodes and decodes single values as a tag byte followed by the value's data, in a format both
 * sides of the protocol must share. write picks the tag from the value's runtime type and recurses
 * into arrays and vectors. read switches on the tag and rebuilds the value the same way. Model
 * objects carry their class name, which read turns into an empty instance through modelClass and
 * newModel before that instance reads its own fields with readFrom.
 */
package se.pridatra.sound.request;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import se.pridatra.route.serial.Serializer;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;

/**
 * The values of the server protocol, each a tag byte and its data: requests carry their
 * arguments this way and replies their results. Model objects are written with their class name
 * and writeTo, and read back with readFrom. Both the app and the stand-in server use it.
 */
public final class RequestCodec {
    /**
     * The tag values are the wire format: renumbering one makes data from the other side decode as
     * another type or fail as an unknown tag.
     */
    private static final byte NULL = 0, INT = 1, BOOL = 2, TEXT = 3, BYTES = 4, ARRAY = 5, VECTOR = 6,
            MODEL = 7, MODELS = 8, FLOAT = 9, LONG = 10, INTS = 11;

    private RequestCodec() {
    }

    /**
     * null is written as its tag alone. An unlisted type throws IOException, but inside an array
     * or vector the outer tag and length are already written by then.
     */
    public static void write(ByteWriter out, Object v) throws IOException {
        if (v == null) {
            out.writeByte(NULL);
        } else if (v instanceof Integer) {
            out.writeByte(INT);
            out.writeInt((Integer) v);
        } else if (v instanceof Boolean) {
            out.writeByte(BOOL);
            out.writeBoolean((Boolean) v);
        } else if (v instanceof String) {
            out.writeByte(TEXT);
            out.writeText((String) v);
        } else if (v instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) v);
        } else if (v instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) v);
        } else if (v instanceof byte[]) {
            out.writeByte(BYTES);
            out.writeInt(((byte[]) v).length);
            out.write((byte[]) v);
        } else if (v instanceof int[]) {
            out.writeByte(INTS);
            out.writeInt(((int[]) v).length);
            for (int i : (int[]) v) {
                out.writeInt(i);
            }
        } else if (v instanceof Serializer) {
            out.writeByte(MODEL);
            out.writeString(v.getClass().getName());
            ((Serializer) v).writeTo(out);
        } else if (v instanceof Serializer[]) {
            out.writeByte(MODELS);
            // The component class name is written once and the elements follow with no tag of
            // their own; read makes every element from that one class.
            out.writeString(v.getClass().getComponentType().getName());
            out.writeInt(((Object[]) v).length);
            for (Serializer s : (Serializer[]) v) {
                s.writeTo(out);
            }
        } else if (v instanceof Object[] || v instanceof Vector) {
            // A Vector is flattened to an array for writing; only its tag records that it was a
            // Vector, so read can give one back.
            Object[] a = v instanceof Vector ? ((Vector<?>) v).toArray() : (Object[]) v;
            out.writeByte(v instanceof Vector ? VECTOR : ARRAY);
            out.writeInt(a.length);
            for (Object o : a) {
                write(out, o);
            }
        } else {
            throw new IOException("Not a protocol value: " + v.getClass().getName());
        }
    }

    public static Object read(ByteArrayReader in) throws IOException {
        byte tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case INT:
                return in.readInt();
            case BOOL:
                return in.readBoolean();
            case TEXT:
                return in.readText();
            case FLOAT:
                // The four bytes are reinterpreted bit for bit, e.g. the int 0x3F800000 gives
                // 1.0f.
                return Float.intBitsToFloat(in.readInt());
            case LONG:
                return in.readLong();
            case BYTES: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            case INTS: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return a;
            }
            case MODEL:
                // The value returned is whatever readFrom returns for the new empty instance.
                return newModel(modelClass(in.readString())).readFrom(in);
            case MODELS: {
                Class<? extends Serializer> c = modelClass(in.readString());
                // Array.newInstance makes an array of the model class itself, not Object[], so the
                // caller can cast it to that class's array type.
                Object[] a = (Object[]) Array.newInstance(c, in.readInt());
                for (int i = 0; i < a.length; i++) {
                    a[i] = newModel(c).readFrom(in);
                }
                return a;
            }
            case ARRAY:
            case VECTOR: {
                int n = in.readInt();
                // Both tags share one loop, and each element is read with its own tag, so nested
                // values work too. ARRAY ends as a plain Object[], so a String[] that was written
                // comes back as an Object[] holding the same strings.
                Vector<Object> v = new Vector<Object>(n);
                for (int i = 0; i < n; i++) {
                    v.add(read(in));
                }
                return tag == VECTOR ? v : v.toArray();
            }
            default:
                throw new IOException("Unknown value tag " + tag);
        }
    }

    /** Only model classes are made from a name that came over the network. */
    private static Class<? extends Serializer> modelClass(String name) throws IOException {
        try {
            return Class.forName(name).asSubclass(Serializer.class);
        } catch (ClassNotFoundException | ClassCastException e) {
            throw new IOException("Not a model class: " + name, e);
        }
    }

    private static Serializer newModel(Class<? extends Serializer> c) throws IOException {
        try {
            // The model class needs a callable no-argument constructor; a missing or inaccessible
            // one, an abstract class or a throwing constructor all end as IOException.
            return c.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IOException("Cannot make " + c.getName(), e);
        }
    }
}
