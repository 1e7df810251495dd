package se.pridatra.sound.logging;

import android.content.Context;
import android.util.Log;

import java.io.File;

import se.pridatra.android.client.sound.StorageInfo;

import se.pridatra.sound.AppSettings;
import se.pridatra.sound.util.MapFeatures;

/**
 * The static hub through which the app reaches its platform services. init(Context) sets them up
 * when the app starts; soundPlayer is set by the app's start-up with its player.
 */
public final class Logger {
    public static StringResources Strings;
    public static DebugLog debugLog = new DebugLog();
    public static Clock clock = new Clock();
    public static FileStorage storage;
    public static GeoMath Geometry = new GeoMath();
    public static TileCodec Codec = new TileCodec();
    public static UnitConverter units = new UnitConverter();
    public static NetworkState network;
    public static Locations locations;
    public static MapFeatures Features = new MapFeatures();
    public static SoundPlayer soundPlayer;
    /** The app's settings, once the core is up. */
    public static AppSettings settings;
    /** The platform's purchase by SMS (a PurchaseService); set by the app's start. */
    public static Object purchaseService;
    /** The storage downloaded maps go to (a StorageInfo). */
    public static Object platform;

    private Logger() {
    }

    public static void init(Context context) {
        storage = new FileStorage(context.getFilesDir());
        network = new NetworkState(context);
        locations = new Locations(context);
        Strings = StringResources.load(context);
        platform = new StorageInfo(new File(context.getFilesDir(), "maps"));
    }

    /** The app's debug log, written to the Android log. */
    public static final class DebugLog {
        private static final String TAG = "Navigation";

        public static void log(String msg) {
            Log.d(TAG, msg);
        }

        public static void log(String msg, Throwable t) {
            Log.d(TAG, msg, t);
        }

        public static void warn(String msg) {
            Log.w(TAG, msg);
        }

        public static void error(String msg, Throwable t) {
            Log.e(TAG, msg, t);
        }
    }
}
