package se.pridatra.core.map;

/** Counts changes of what the map shows besides its tiles, so a view redraws when it has moved on. */
public final class MapUpdates {
    public static volatile int version;

    private MapUpdates() {
    }

    public static void notifyChanged() {
        version++;
    }
}
