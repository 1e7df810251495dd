package se.pridatra.android.client;

import java.io.IOException;

import android.app.Activity;
import android.content.Context;
import android.os.Build;

import com.briroto.android.sync.CoreFactory;
import com.google.android.gcm.GCMRegistrar;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import se.pridatra.android.client.activity.StartupTask;
import se.pridatra.android.client.sound.AndroidSoundPlayer;
import se.pridatra.android.client.sound.PurchaseService;
import se.pridatra.core.billing.PurchaseManager;
import se.pridatra.sound.request.Account;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.logging.Logger;

/**
 * The app's Application. onCreate only sets up crash reporting (no report address is given, so
 * nothing is sent); the core comes up in initialize, which StartupTask runs off the main thread
 * behind the splash screen.
 */
@ReportsCrashes(formKey = "")
public class Application extends android.app.Application {
    /** Build and device flags. */
    public static boolean isTestBuild = false;
    public static boolean isBlackBerry = false;
    public static boolean isBlackBerry10 = false;
    public static boolean isSimulator = Build.FINGERPRINT != null && Build.FINGERPRINT.startsWith("generic");
    /** Build.SERIAL is no device id from Android 10 on, so the billing config makes one. */
    public static boolean useDeviceSerial = false;
    public static boolean deferPurchaseHandling = false;
    public static boolean embedded = false;
    public static boolean pushSupported = true;
    public static boolean disableShortcuts = false;
    public static boolean debug = false;
    /** When a purchase was last started and the purchase state last polled. */
    public static long lastPurchaseTime;
    public static long lastPollTime;

    private StartupTask startupTask;

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);
    }

    public StartupTask getStartupTask() {
        return startupTask;
    }

    public void setStartupTask(StartupTask task) {
        startupTask = task;
    }

    /**
     * Brings the core up: the Logger hub's services, the config and the saved settings
     * (AppContext), the sound player, the screen hub and the account with its purchase callbacks.
     */
    public void initialize() {
        try {
            AppContext context = AppContext.initialize(this);
            Logger.soundPlayer = new AndroidSoundPlayer();
            context.lifecycleListener = new ActivityDelegate();
            context.notifications = new se.pridatra.android.client.util.AndroidNotificationManager();
            context.account = Account.load(new PurchaseListener(this));
            context.purchaseManager = new PurchaseManager(context.account.getPurchaseListener());
            Logger.purchaseService = new PurchaseService(this);
            // The location-sharing hub runs only where its server is set; it signs up anonymously
            // with the API key briroto.apiKey (the code gives none).
            if (System.getProperty("briroto.serverUrl") != null) {
                context.briroto = CoreFactory.createLite(CoreFactory.createTicketSource(this, null, null, System.getProperty("briroto.apiKey")));
            }
        } catch (IOException e) {
            throw new RuntimeException("Failed to start the core", e);
        }
    }

    /** Registers for push messages; the push service sends the id to the server. */
    public static void registerPush(Context context) {
        if (pushSupported) {
            GCMRegistrar.register(context, "");
        }
    }

    public static void unregisterPush(Context context) {
        if (pushSupported) {
            GCMRegistrar.unregister(context);
        }
    }

    /** Called by the home screen: registers for push when the user has it on. */
    public static void init(Activity activity) {
        if (AppSettings.getInstance().isPushNotifications()) {
            registerPush(activity);
        }
    }
}
