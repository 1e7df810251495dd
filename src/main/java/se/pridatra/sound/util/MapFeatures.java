package se.pridatra.sound.util;

import se.pridatra.route.PositionFix;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.logging.Logger;

/** The map's optional features. */
public final class MapFeatures {
    /** Whether map tiles may be kept in the tile cache, which needs the app's storage. */
    public boolean isEnabled() {
        return Logger.storage != null && Logger.storage.isAvailable();
    }

    /** Whether the device goes faster than the speed limit where it is. */
    public static boolean isSpeeding() {
        PositionFix fix = AppContext.getInstance().positionManager.getPosition();
        int limit = AppContext.getInstance().navigationState.getSpeedLimit();
        return limit > 0 && fix != null && fix.speed * 3.6f > limit;
    }
}
