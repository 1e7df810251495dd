package se.pridatra.android.client.billing.googleplay;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.PurchaseListener;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.billing.BillingConfig;
import se.pridatra.sound.request.BillingHelper;

/**
 * Static entry points for Google Play in-app billing.
 */
public final class BillingManager {

    /**
     * Sent requests keyed by request ID; an entry is removed when its result arrives in
     * onRequestResult.
     */
    private static HashMap pendingRequests = new HashMap();
    /**
     * UNKNOWN until setSupported is called.
     */
    public static SupportState state = SupportState.UNKNOWN;

    /**
     * Confirms that a specific purchase notification has been received by the client application.
     *
     * @param context The apps context
     * @param notificationId the notification ID.
     * @param signature The signature for the order
     */
    public static void confirmPurchase(Context context, String notificationId, String signature) {
        BillingService.confirmNotification(context, notificationId, signature);
    }

    /**
     * Returns whether in-app billing is supported. While the state is unknown,
     * a check is requested from the billing service.
     *
     * @param context The apps context
     * @return the current support state
     */
    public static SupportState checkSupportState(Context context) {
        // The disabled setting overrides everything and never contacts the billing service.
        if (BillingConfig.billingDisabled) {
            return SupportState.UNSUPPORTED;
        } else {
            // The check answers later through setSupported, so this call still returns UNKNOWN and
            // each call while unknown asks again.
            if (state == SupportState.UNKNOWN) {
                BillingService.checkBillingSupported(context);
            }
            return state;
        }
    }


    /**
     * Registers a sent request. Requests that were sent are kept until their result arrives;
     * for a restore request that was not sent, its nonce is discarded.
     *
     * @param requestId the request id
     * @param request the Google Play request
     */
    protected static void sendRequest(long requestId, BillingRequest request) {
        Log.d("BillingManager", "Request " + requestId + " of type " + request.getRequestType() + " sent" + request.wasSent());

        // An unsent non-restore request is neither tracked nor has its nonce removed.
        if (request.wasSent()) {
            pendingRequests.put(requestId, request);
        } else if (request.isRestoreRequest()) {
            NonceManager.removeNonce(request.getNonce());
        }
    }

    /**
     * Handles a purchase state update.
     *
     * @param responseData The response data containing a JSONObject with the "nonce" and "orders"
     *                fields.
     * @param signature the signature of the response data
     */
    protected static void handlePurchaseUpdates(String responseData, String signature) {

        // Fetched first because every error path below reports to it; the current screen must
        // implement PurchaseListener.
        PurchaseListener callback = (PurchaseListener) AppContext.getInstance().lifecycleListener.getCurrentScreen();

        if (responseData == null) {
            callback.showPurchaseError(null);
            return;
        }

        long nonce;
        JSONArray orders;
        int numOrders;
        try {
            JSONObject jsonDocument = new JSONObject(responseData);
            // optLong gives 0 when "nonce" is missing, and 0 is then checked like any other nonce.
            nonce = jsonDocument.optLong("nonce");
            orders = jsonDocument.optJSONArray("orders");
            // A missing "orders" array counts as zero orders.
            numOrders = orders != null ? orders.length() : 0;
        } catch (JSONException e) {
            callback.showPurchaseError(null);
            return;	// Server Error
        }

        // Data whose nonce was not issued here, or was already removed, is rejected.
        if (!NonceManager.isKnownNonce(nonce)) {
            Log.w("BillingManager", "Nonce not found: " + nonce);
            callback.showPurchaseError(null);
            return;
        }

        ArrayList<String> purchases = new ArrayList<String>();
        for (int i = 0; i < purchases.size(); i++) {
            purchases.get(i);
        }

        for (int i = 0; i < numOrders; i++) {
            try {
                JSONObject jsonOrder = orders.getJSONObject(i);

                // An order without a notification ID contributes null, keeping the array aligned
                // with the orders.
                purchases.add(jsonOrder.has("notificationId") ? jsonOrder.getString("notificationId") : null);
            } catch (JSONException e) {
                Log.e("BillingManager", "JSON exception: ", e);
                callback.showPurchaseError(null);
                return;	// Server Error
            }
        }

        final String[] alreadyPurchased = new String[purchases.size()];
        purchases.toArray(alreadyPurchased);

        // When deferred, the nonce stays registered and the callback decides what happens next;
        // otherwise it is removed first, so a replay of the same response is rejected.
        if (Application.deferPurchaseHandling) {
            callback.handleGooglePlayPurchases(nonce, alreadyPurchased);
        } else {
            NonceManager.removeNonce(nonce);
            BillingHelper.handleGooglePlayPurchase(callback, responseData, signature);
        }
    }

    /**
     * Requests the purchase of an item, using a freshly generated nonce.
     *
     * @param context The application context
     * @param sku the sku to purchase
     */
    public static void requestPurchase(Context context, final String sku) {
        // Registered before sending so the matching purchase update is recognised.
        final long nonce = NonceManager.generateNonce();
        BillingService.requestPurchase(context, new String[]{sku}, nonce);
    }

    /**
     * Requests item data from Google Play.
     *
     * @param context The application context
     * @param productIds the list of product IDs
     */
    public static void requestItemData(Context context, final String[] productIds) {
        BillingService.requestItemData(context, productIds);
    }

    /**
     * Callback with the response code for a request.
     *
     * @param requestId the request Id delivered in Intent to the service
     * @param responseCode the response code received from Google Play
     */
    protected static void onRequestResult(long requestId, int responseCode) {
        ResponseCode code = ResponseCode.fromInt(responseCode);
        // Results with no pending entry are ignored; the entry is removed before onResult, so each
        // request sees its result once.
        BillingRequest r = (BillingRequest) pendingRequests.get(requestId);
        if (r != null) {
            pendingRequests.remove(requestId);
            r.onResult(code);
        }
    }

    /**
     * Stores whether billing is supported.
     *
     * @param supported whether billing is supported.
     */
    protected static void setSupported(boolean supported) {
        state = supported ? SupportState.SUPPORTED : SupportState.UNSUPPORTED;
    }

    /**
     * Shows a purchase error for any response code other than RESULT_OK.
     *
     * @param errorCode the response code.
     */
    public static void onResponseCode(ResponseCode errorCode) {
        // Only a non-OK code shows an error.
        if (errorCode != ResponseCode.RESULT_OK) {
            ((PurchaseListener) AppContext.getInstance().lifecycleListener.getCurrentScreen()).showPurchaseError(null);

            if (Application.deferPurchaseHandling) {
                AppContext.getInstance().lifecycleListener.getActivity();
            }
        }
    }

    /**
     * Callback for the restore transactions request.
     */
    public static void onRestoreComplete() {
    }

    /**
     * Forwards the pending intent to the current purchase listener.
     *
     * @param intent the launch intent
     */
    public static void launchIntent(PendingIntent intent) {

        // Empty fill-in intent; the pending intent is forwarded unchanged.
        final Intent fillIn = new Intent();
        ((PurchaseListener) AppContext.getInstance().lifecycleListener.getCurrentScreen()).forwardPendingIntent(intent, fillIn);
    }
}
