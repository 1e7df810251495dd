package se.pridatra.sound.util;

import se.pridatra.android.client.activity.SettingsSpeedAlertsActivity;
import se.pridatra.route.PositionFix;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.logging.Logger;

/** The map's optional features. */
public final class MapFeatures {
    /** Whether map tiles may be kept in the tile cache, which needs the app's storage. */
    public boolean isEnabled() {
        return Logger.storage != null && Logger.storage.isAvailable();
    }

    /**
     * Whether the device goes faster than the speed limit where it is, by more than the margin
     * the speed alert settings chose (index 0 at the limit); never while speed alerts are off.
     */
    public static boolean isSpeeding() {
        AppSettings settings = AppContext.getInstance().settings;
        PositionFix fix = AppContext.getInstance().positionManager.getPosition();
        int limit = AppContext.getInstance().navigationState.getSpeedLimit();
        int i = settings.speedAlertMarginIndex;
        float margin = i == 0 ? 0 : settings.isImperial() ? SettingsSpeedAlertsActivity.mphAlertValues[i - 1] * 1.609f
                : SettingsSpeedAlertsActivity.kmhAlertValues[i - 1];
        return settings.speedAlertMode != 0 && limit > 0 && fix != null && fix.speed * 3.6f > limit + margin;
    }
}
