package se.pridatra.sound.route;

import java.util.Vector;

import se.pridatra.sound.AppContext;

/**
 * The places and search texts entered before, in groups by the field they were entered in; each
 * entry is a NamedLocation. There is no history until the app's core is up.
 */
public final class LocationHistory {
    public static final LocationHistory instance = new LocationHistory();

    private final Vector[] groups = new Vector[8];

    /** The group's entries, newest first, or null while the core is down. */
    public synchronized Vector getEntries(int group) {
        try {
            AppContext.getInstance();
        } catch (RuntimeException down) {
            return null;
        }
        if (groups[group] == null) {
            groups[group] = new Vector();
        }
        return groups[group];
    }
}
