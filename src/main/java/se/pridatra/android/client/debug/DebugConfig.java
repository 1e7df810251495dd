package se.pridatra.android.client.debug;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The debug settings, kept in the shared preferences file "debug_config" (one boolean per
 * debug area, and the values the traffic notification tests use). Off until "enabled" is set.
 */
public final class DebugConfig {
    public static final String PREFS = "debug_config";

    private static DebugConfig instance;

    private final SharedPreferences prefs;

    private DebugConfig(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized DebugConfig getInstance(Context context) {
        if (instance == null) {
            instance = new DebugConfig(context);
        }
        return instance;
    }

    public boolean isEnabled() {
        return prefs.getBoolean("enabled", false);
    }

    public boolean getDebugLayout() {
        return prefs.getBoolean("debugLayout", false);
    }

    public boolean getDebugMemory() {
        return prefs.getBoolean("debugMemory", false);
    }

    public boolean getDebugHttp() {
        return prefs.getBoolean("debugHttp", false);
    }

    public boolean getDebugGps() {
        return prefs.getBoolean("debugGps", false);
    }

    public boolean getDebugRouting() {
        return prefs.getBoolean("debugRouting", false);
    }

    public boolean getDebugRendering() {
        return prefs.getBoolean("debugRendering", false);
    }

    public boolean getDebugSound() {
        return prefs.getBoolean("debugSound", false);
    }

    public boolean getDebugTiles() {
        return prefs.getBoolean("debugTiles", false);
    }

    public boolean getDebugSearch() {
        return prefs.getBoolean("debugSearch", false);
    }

    public boolean getDebugTraffic() {
        return prefs.getBoolean("debugTraffic", false);
    }

    public boolean isLogDumpEnabled() {
        return isEnabled() && prefs.getBoolean("logDump", false);
    }

    public boolean isNotificationTestEnabled() {
        return isEnabled() && prefs.getBoolean("notificationTest", false);
    }

    /** The category of the test traffic event. */
    public int getTestCategory() {
        return prefs.getInt("testCategory", 0);
    }

    /** The severity of the test traffic event. */
    public int getTestSeverity() {
        return prefs.getInt("testSeverity", 1);
    }

    /** The road name of the test traffic flow event. */
    public String getTestRoadName() {
        return prefs.getString("testRoadName", "");
    }
}
