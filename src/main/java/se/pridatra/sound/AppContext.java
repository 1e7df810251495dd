package se.pridatra.sound;

import java.io.IOException;

import android.content.Context;

import se.pridatra.android.client.ActivityDelegate;
import se.pridatra.core.billing.PurchaseManager;
import se.pridatra.map.TimerThread;
import se.pridatra.sound.billing.BillingConfig;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.request.Account;

/**
 * The app's shared state. getInstance() throws until the app's start has called initialize.
 */
public final class AppContext {
    private static AppContext instance;

    public final Config config;
    public final AppSettings settings;
    public final TimerThread scheduler = new TimerThread();
    public final PositionManager positionManager = new PositionManager();
    public final NavigationState navigationState = new NavigationState();
    /** The panels guidance tells of traffic and cameras (AndroidNotificationManager); set by the app's start. */
    public se.pridatra.core.route.NotificationBase notifications;
    public final BillingConfig billingConfig = new BillingConfig();
    /** The statistics of advertised destinations. */
    public final EventTracker tracker = new EventTracker();
    /** The account on the server; set by the app's start. */
    public volatile Account account;
    /** The screens as the core sees them; set by the app's start. */
    public ActivityDelegate lifecycleListener;
    /** Starts the shop's purchases through the account's purchase callbacks; set by the app's start. */
    public PurchaseManager purchaseManager;
    /** The location-sharing service's lite face, whose listeners hear its events; set by the app's start when briroto.serverUrl is set. */
    public com.briroto.android.lite.GBrirotoLite briroto;

    private AppContext(Config config) {
        this.config = config;
        this.settings = AppSettings.getInstance();
        Logger.settings = settings;
    }

    public static AppContext getInstance() {
        AppContext context = instance;
        if (context == null) {
            throw new IllegalStateException("The app is not initialized");
        }
        return context;
    }

    /** The shop's purchase starter, which also takes the receipts of free purchases. */
    public PurchaseManager getBillingManager() {
        return purchaseManager;
    }

    public static ActivityDelegate getDelegate() {
        return getInstance().lifecycleListener;
    }

    /** Shows the error of a status code (and its data) on the screen in front. */
    public void showError(byte code, Object data) {
        lifecycleListener.showError(code, data);
    }

    /** Sets up the platform services, reads the config asset and the saved settings. */
    public static synchronized AppContext initialize(Context context) throws IOException {
        if (instance == null) {
            Logger.init(context);
            instance = new AppContext(Config.load(context));
        }
        return instance;
    }
}
