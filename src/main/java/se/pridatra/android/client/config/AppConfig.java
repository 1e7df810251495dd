package se.pridatra.android.client.config;

/**
 * The client's build and debug switches. All are off in a release build; the debug settings
 * turn the debug* ones on at run time (BaseActivity.onResume copies them from DebugConfig).
 */
public final class AppConfig {
    public static boolean debug = false;
    public static boolean DEBUG = false;
    public static boolean adLogging = false;
    public static boolean debugLogging = false;
    public static boolean debugMemory = false;
    public static boolean debugLayout = false;
    public static boolean debugHttp = false;
    public static boolean debugGps = false;
    public static boolean debugRouting = false;
    public static boolean debugRendering = false;
    public static boolean debugSound = false;
    public static boolean debugTiles = false;
    public static boolean debugSearch = false;
    public static boolean debugTraffic = false;
}
