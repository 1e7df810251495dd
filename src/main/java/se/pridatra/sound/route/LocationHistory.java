package se.pridatra.sound.route;

import java.io.IOException;
import java.util.Vector;

import se.pridatra.core.ui.RecordStorage;
import se.pridatra.route.NamedLocation;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.io.ByteWriter;
import se.pridatra.sound.logging.Logger;

/**
 * The texts entered before, in groups by the field they were entered in (the search caches);
 * each entry is a NamedLocation, newest first, kept in one record. There is no history until
 * the app's core is up.
 */
public final class LocationHistory {
    public static final LocationHistory instance = new LocationHistory();

    private static final int RECORD = 6;
    private static final int MAX_ENTRIES = 10;

    private Vector[] groups;

    /** The group's entries, or null while the core is down. */
    public synchronized Vector getEntries(int group) {
        try {
            AppContext.getInstance();
        } catch (RuntimeException down) {
            return null;
        }
        if (groups == null) {
            load();
        }
        return groups[group];
    }

    /** Puts a text first in its group, dropping its older copy and the oldest past the limit. */
    public synchronized void add(int group, String text) {
        Vector entries = getEntries(group);
        if (entries == null) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            if (text.equals(((NamedLocation) entries.get(i)).getName())) {
                entries.removeElementAt(i);
                break;
            }
        }
        entries.insertElementAt(new NamedLocation(text, text), 0);
        if (entries.size() > MAX_ENTRIES) {
            entries.setSize(MAX_ENTRIES);
        }
        save();
    }

    private void load() {
        groups = new Vector[8];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new Vector();
        }
        byte[] data = RecordStorage.read(RECORD);
        if (data == null) {
            return;
        }
        try {
            ByteArrayReader in = new ByteArrayReader(data, false);
            for (Vector group : groups) {
                for (int n = in.readInt(); n > 0; n--) {
                    String text = in.readText();
                    group.add(new NamedLocation(text, text));
                }
            }
        } catch (RuntimeException e) {
            Logger.DebugLog.error("Failed to read the search caches", e);
        }
    }

    private void save() {
        try {
            ByteWriter out = new ByteWriter();
            for (Vector group : groups) {
                out.writeInt(group.size());
                for (Object entry : group) {
                    out.writeText(((NamedLocation) entry).getName());
                }
            }
            RecordStorage.write(RECORD, out.toByteArray(), true);
        } catch (IOException e) {
            Logger.DebugLog.error("Failed to save the search caches", e);
        }
    }
}
