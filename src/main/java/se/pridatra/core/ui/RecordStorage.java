package se.pridatra.core.ui;

import java.io.IOException;

import se.pridatra.sound.logging.Logger;

/** Numbered records of bytes, each kept in a file of the app's storage. */
public final class RecordStorage {
    private RecordStorage() {
    }

    private static String path(int id) {
        return "records/" + id;
    }

    /** Writes a record; unless create is set, only a record that exists is written. */
    public static void write(int id, byte[] data, boolean create) throws IOException {
        if (!create && !Logger.storage.exists(path(id))) {
            throw new IOException("No record " + id);
        }
        Logger.storage.write(path(id), data);
    }

    /** Returns the record, or null when there is none. */
    public static byte[] read(int id) {
        try {
            return Logger.storage.exists(path(id)) ? Logger.storage.read(path(id)) : null;
        } catch (IOException e) {
            Logger.DebugLog.error("Failed to read record " + id, e);
            return null;
        }
    }

    public static void delete(int id) {
        try {
            Logger.storage.delete(path(id));
        } catch (IOException e) {
            Logger.DebugLog.error("Failed to delete record " + id, e);
        }
    }
}
