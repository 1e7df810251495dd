package se.pridatra.android.platform.maps;

import java.io.IOException;

import se.pridatra.sound.logging.Logger;

/**
 * Whether the user chose the alternative map (a downloaded map) over the standard one. The choice
 * is kept in the app's storage as a flag file, so it holds across restarts.
 */
public final class DeviceInfo {
    private static final String FLAG = "alternative_map.on";

    private DeviceInfo() {
    }

    public static boolean isAlternativeMapEnabled() {
        return Logger.storage != null && Logger.storage.exists(FLAG);
    }

    public static void setAlternativeMapEnabled(boolean enabled) {
        try {
            if (enabled) {
                Logger.storage.write(FLAG, new byte[0]);
            } else if (isAlternativeMapEnabled()) {
                Logger.storage.delete(FLAG);
            }
        } catch (IOException e) {
            Logger.DebugLog.error("Failed to keep the map choice", e);
        }
    }
}
