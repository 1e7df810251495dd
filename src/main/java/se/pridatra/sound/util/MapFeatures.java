package se.pridatra.sound.util;

import se.pridatra.sound.logging.Logger;

/** The map's optional features. */
public final class MapFeatures {
    /** Whether map tiles may be kept in the tile cache, which needs the app's storage. */
    public boolean isEnabled() {
        return Logger.storage != null && Logger.storage.isAvailable();
    }
}
