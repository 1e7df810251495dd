package se.pridatra.android.client.util;

import android.os.Bundle;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Vector;

import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.Logger;
import se.pridatra.route.serial.Serializer;

/**
 * Stores Serializer objects in Android Bundles
 *
 */
public final class BundleSerializer {

    /**
     * Serializes one object to a Bundle
     *
     * @param bundle The Bundle to put the data in
     * @param key the key to use for the base setting
     * @param value the block to serialize
     *
     * @throws IOException if failing to write the data
     */
    public static void putSerializable(Bundle bundle, String key, Serializer value) throws IOException {
        ByteWriter writer = new ByteWriter();
        // A null value still stores an entry under the key, containing only what an untouched
        // writer produces.
        if (value != null) {
            value.writeTo(writer);
        }
        bundle.putByteArray(key, writer.toByteArray());
    }

    /**
     * Returns null when the key is missing or the type cannot be instantiated. The type needs an
     * accessible no-argument constructor, and the result is whatever read returns.
     * No bundle, and the empty entry a null value leaves, read as a missing key.
     */
    public static Object getSerializable(Bundle bundle, String key, Class type) throws IOException {
        byte[] data = bundle == null ? null : bundle.getByteArray(key);
        Serializer result = null;
        if (data == null || data.length == 0) {
            result = null;
        } else {
            ByteArrayReader reader = new ByteArrayReader(data, false);
            try {
                result = ((Serializer) type.newInstance()).readFrom(reader);
            } catch (InstantiationException e) {
                Logger.DebugLog.error("Failed to clone from stream for " + type.getName(), e);
                result = null;
            } catch (IllegalAccessException e) {
                Logger.DebugLog.error("Failed to clone from stream for " + type.getName(), e);
                result = null;
            }
        }
        return result;
    }

    /**
     * Serializes an array of objects to a Bundle
     *
     * @param bundle The Bundle to put the data in
     * @param base the key to use for the base setting
     * @param data the array of objects to be serialized
     *
     * @throws IOException if failing to write the data
     */
    public static void putSerializableArray(Bundle bundle, String base, Serializer[] data) throws IOException {
        // Elements are stored as base + index, such as "route0" and "route1". Keys left from an
        // earlier, longer array are not removed.
        if (data != null && data.length > 0) {
            for (int i = 0; i < data.length; ++i) {
                putSerializable(bundle, base + i, data[i]);
            }
        }
    }

    /**
     * Reads key0, key1, … up to the first missing or unreadable key. Finding none returns null
     * rather than an empty array. The array's element type is type, so callers can cast it.
     */
    public static Object[] getSerializableArray(Bundle bundle, String key, Class type) throws IOException {
        Vector blocks = new Vector();
        Object result;
        for (int i = 0; (result = getSerializable(bundle, key + i, type)) != null; i++) {
            blocks.add(result);
        }
        Object[] output = null;
        if (blocks.size() > 0) {
            output = (Object[]) Array.newInstance(type, blocks.size());
            for (int i = 0, l = blocks.size(); i < l; ++i) {
                output[i] = blocks.get(i);
            }
        }
        return output;
    }
}
