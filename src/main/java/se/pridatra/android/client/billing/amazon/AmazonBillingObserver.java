/*
 * Receives Amazon in-app purchasing callbacks, of which only two act. A successful purchase
 * response is handed to BillingHelper together with the user id, request id, the receipt's SKU and
 * purchase token, and a purchase listener taken from the current screen. A non-sandbox
 * SDK-available callback records a flag in the default shared preferences, and isAmazonSupported
 * reads that flag later.
 */
package se.pridatra.android.client.billing.amazon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.GetUserIdResponse;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchaseUpdatesResponse;

import se.pridatra.android.client.PurchaseListener;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.request.BillingHelper;

/**
 * Amazon Market Observer implementation.
 */
public final class AmazonBillingObserver extends BasePurchasingObserver {

    /** Cached purchase listener. */
    private static PurchaseListener callback = null;

    private Context context;

    public AmazonBillingObserver(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public void onGetUserIdResponse(GetUserIdResponse response) {

    }

    @Override
    public void onItemDataResponse(ItemDataResponse itemDataResponse) {

    }

    @Override
    public void onPurchaseResponse(PurchaseResponse purchaseResponse) {
        switch (purchaseResponse.getPurchaseRequestStatus()) {
            case SUCCESSFUL:
                // The listener is looked up only when none is cached and is then kept in a static
                // field, so every later successful purchase, from any observer instance, reports
                // to that first screen.
                if (callback == null) {
                    callback = (PurchaseListener)AppContext.getInstance().lifecycleListener.getCurrentScreen();
                }
                BillingHelper.handleAmazonPurchase(callback,
                        purchaseResponse.getUserId(), purchaseResponse.getRequestId(),
                        purchaseResponse.getReceipt().getSku(), purchaseResponse.getReceipt().getPurchaseToken());
                break;
            default:
                break;
        }
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {

    }

    @Override
    public void onSdkAvailable(boolean isSandboxMode) {
        // Sandbox mode writes nothing, and nothing here sets the flag back to false.
        if (!isSandboxMode) {
            SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putBoolean("wisepilot.supportsAmazon", true);
            editor.commit();

        }
    }

    /**
     * Returns false until onSdkAvailable has once run outside sandbox mode on this device.
     */
    public static boolean isAmazonSupported(Context context) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPrefs.getBoolean("wisepilot.supportsAmazon", false);
    }
}
