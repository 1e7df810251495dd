package se.pridatra.android.client.util;

import java.util.HashMap;

public final class ObjectRegistry {

    public static String dataKey = "se.pridatra.data";

    static private HashMap handles = new HashMap();
    static private int lastId = -1;

    /**
     * Ids start at 0 and increase by one per call. The increment and put are done under the class
     * lock.
     */
    static public synchronized int register(Object data) {
        handles.put(++lastId, new TimedValue(data));
        return lastId;
    }

    /**
     * Releases object, and returns it.
     *
     * @param id The object id to release.
     * @return The released object
     */
    static public Object release(int id) {
        // null for an unknown or already released id. An id can be released only once.
        TimedValue timedValue = (TimedValue) handles.remove(id);
        if (timedValue != null) {
          return timedValue.value;
        }
        return null;
    }
}
