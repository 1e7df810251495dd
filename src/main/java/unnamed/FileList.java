package unnamed;

import java.util.Hashtable;

/**
 * File names in order, each with a size.
 */
final class FileList {
    private final StringList names = new StringList();
    private final Hashtable<String, Long> sizes = new Hashtable<String, Long>();

    void add(String name, long size) {
        names.insert(names.count, name);
        sizes.put(name, size);
    }

    int count() {
        return names.count;
    }

    String nameAt(int index) {
        return names.items[index];
    }

    /** The size given for name, or 0 if the list doesn't hold it. */
    long sizeOf(String name) {
        Long size = sizes.get(name);
        return size == null ? 0L : size;
    }
}
