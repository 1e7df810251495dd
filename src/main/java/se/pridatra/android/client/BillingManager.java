package se.pridatra.android.client;

import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.route.ProfileResponse;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.AppContext;
import se.pridatra.android.config.ClientConfig;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.billing.amazon.AmazonBillingObserver;
import se.pridatra.android.client.billing.googleplay.SupportState;

/**
 * Billing manager handles billing when the user wants to purchase.
 * Billing manager implements Singleton pattern,
 * 
 * 
 */
public final class BillingManager implements RequestListener {

    /** Control object */
    private static BillingManager instance = null;

    /** Current activity that wants a purchase */
    private BaseActivity activity = null;

    /** Callback */
    private PurchaseResultCallback callback = null;

    /** Current purchase objects */
    private BillingHelper pendingRequest = null;

    /** Result received */
    private ProfileResponse purchaseResult = null;

    /** Billing manager is a singleton class */
    public static BillingManager getInstance() {
        // Created on the first call; later calls return the same instance.
        if (instance == null) {
            instance = new BillingManager();
        }
        return instance;
    }

    /**
     * Create billing request.
     * @param activity activity
     * @param orderId order ID
     * @param listener listener
     * @return request object
     */
    public static BillingHelper createRequest(BaseActivity activity, int orderId, RequestListener listener) {
        boolean isGooglePlayAvailable = se.pridatra.android.client.billing.googleplay.BillingManager.checkSupportState(activity) == SupportState.SUPPORTED;
        boolean isAmazonSupported = AmazonBillingObserver.isAmazonSupported(activity);
        boolean isTest = Application.isTestBuild;
        // Debug stays false while Logger.settings is null.
        boolean isDebug = false;
        if (Logger.settings != null) {
            isDebug = Logger.settings.isDebug();
        }
        return BillingHelper.create(
                orderId,
                ClientConfig.values[64],
                isDebug, isGooglePlayAvailable, isTest, isAmazonSupported,
                listener);
    }

    /**
     * Request purchase
     * @param activity activity
     * @param callback callback
     */
    public final synchronized void requestPurchase(BaseActivity activity, PurchaseResultCallback callback) {

        // Activity and callback are replaced on every call, so a result reaches only the latest
        // caller.
        this.activity = activity;
        this.callback = callback;
        // A cached result is delivered at once, with no new request, until reset clears it.
        if (purchaseResult != null) {
            deliverResult(purchaseResult);
        }
        else {
            // An outstanding request is reused rather than duplicated. New requests are created
            // with -1 as the order ID.
            if (pendingRequest == null) {
                pendingRequest = createRequest(activity, -1, this);
            }
            activity.showSpinnerAndCancel(null, TextUtil.getText(323), pendingRequest);
        }
    }

    /** Send the result to the callback. */
    private void deliverResult(ProfileResponse purchaseResult) {
        // callback is set by requestPurchase, which must run before any result is delivered.
        callback.onResult(purchaseResult);
    }

    /** {@inheritDoc} */
    @Override
    public final synchronized void onRequestStatus(BillingHelper source, int requestType, byte reason, Object response) {
        // Clear pending request
        pendingRequest = null;

        // Make a local copy of the callback
        PurchaseResultCallback callbackCopy = callback;
 
        // Dismiss dialog
        activity.dismissProgress();

        // Show the failure
        AppContext.getInstance().showError(reason, response);
    }

    /** {@inheritDoc} */
    @Override
    public final synchronized void onRequestFinished(BillingHelper source, int requestType, Object responseData) {
        // Dismiss dialog
        activity.dismissProgress();

        // Clear pending request
        pendingRequest = null;

        // Result received
        purchaseResult = (ProfileResponse) responseData;

        // The result stays cached, so later requestPurchase calls get it without a new request.
        deliverResult(purchaseResult);
    }

    /**
     * Reset result. The request object will be cleared.
     */
    public final synchronized void reset() {
        // After a reset, the next requestPurchase builds a new request.
        pendingRequest = null;
        purchaseResult = null;
    }
}
