package se.pridatra.android.maps.creator;

import se.pridatra.android.data.loading.LoadingManager;

/**
 * Switches the map creator (the alternative map) on and off for the map screens; apply() loads
 * the map data again with the new state.
 */
public final class MapCreatorControl {
    private static boolean enabled;

    public static boolean isAvailable() {
        return LoadingManager.getInstance().isAlternativeMapAvailable();
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void apply() {
        LoadingManager.getInstance().scheduleReload(0);
    }
}
