package se.pridatra.android.client;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.flurry.android.FlurryAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.net.ShopEventListener;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.core.billing.ShopCallback;
import se.pridatra.route.PaymentMethod;
import se.pridatra.core.ui.RecordStorage;
import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.android.client.activity.EnterCodeActivity;
import se.pridatra.android.client.activity.SetupActivity;
import se.pridatra.android.client.activity.ShopPurchaseInProgressActivity;
import se.pridatra.android.client.billing.googleplay.BillingManager;
import se.pridatra.android.client.billing.googleplay.NonceManager;
import se.pridatra.android.client.util.ActivityUtils;

/**
 * Listen for and handle purchase callbacks.
 *
 */
public final class PurchaseListener implements RequestListener, ShopCallback {

    /**
     * Screen that receives the callbacks, null until setActivity. Most callbacks test it with
     * instanceof, which is false for null, so they do nothing while no matching screen is set.
     */
    private Activity activity = null;
    /**
     * Used for string resources and billing requests without a null check, so the constructor
     * needs a non-null context.
     */
    private Context context = null;

    /**
     * Listener for server events.
     */
    private ShopEventListener eventListener = null;

    /**
     * Construct purchase handler.
     * @param context application context or activity
     */
    public PurchaseListener(Context context) {
        this.context = context;
    }

    /**
     * Set the activity that handles purchase callback
     *
     * @param activity
     */
    public final void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Clears only when the given activity is the registered one. A screen that stops after a newer
     * one has registered therefore leaves the newer one in place.
     */
    public final void clearActivity(Activity activity) {
        if (this.activity != null && this.activity.equals(activity)) {
            this.activity = null;
        }
    }

    @Override
    public final void onSetupError(byte reason, Object target) {
        // For reason 60 the stored payment records are reset to a single zero byte. Any other
        // reason goes to the setup screen as error text, so target must then be a String.
        if (reason == 60) {
            RecordStorage.delete(257);
            // Reset the stored payment records
            try {
                // Errors while writing are swallowed, so the setup screen is told the data was
                // cleared even when a write or clearPayments failed.
                byte[] xmlData = new byte[] { 0 };
                RecordStorage.write(257, xmlData, true);
                RecordStorage.write(1, xmlData, true);
                RecordStorage.write(258, xmlData, true);
                RecordStorage.write(8, xmlData, true);
                RecordStorage.write(3, xmlData, true);
                PurchaseController.getInstance().clearPayments();
            }
            catch (Throwable strip) {
            }
            if (activity instanceof SetupActivity) {
                 ((SetupActivity)activity).onPaymentDataCleared();
            }
        }
        else if (activity instanceof SetupActivity) {
             ((SetupActivity)activity).showError((String) target);
        }
    }

    @Override
    public final void onSetupReady() {
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).onSetupReady();
        }
    }

    @Override
    public final void onSetupResult(String result) {
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).showSetupResult(result);
        }
    }

    /**  {@inheritDoc} */
    @Override
    public final void onSetupOption(Object xmlStringOption) {
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).handleSetupOption((String) xmlStringOption);
        }

    }

    @Override
    public final void onPurchaseInitiated(Object[] itemData, Integer responseCode) {
        // When responseCode is 0, itemData[1] is the URL to open; otherwise it is the message to
        // show. responseCode must be non-null.
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            if (responseCode.intValue() == 0) {
                if (ActivityUtils.isNetworkAvailable(shopActivity)) {
                    shopActivity.state = 0;
                    // The state is also stored in the activity's intent under "State". 0 goes with
                    // the progress view, 1 with the offline error and 2 with a shown result.
                    shopActivity.getIntent().putExtra("State", shopActivity.state);
                    shopActivity.showProcessing();
                    shopActivity.openUrl((String)itemData[1]);
                    AppContext.getInstance().billingConfig.startPolling("mobileShopPolling", (ShopPurchaseInProgressActivity)activity);
                }
                else {
                    shopActivity.state = 1;
                    shopActivity.getIntent().putExtra("State", shopActivity.state);
                    shopActivity.showServiceUnavailable();
                }
            }
            else {
                shopActivity.setTitle(R.string.GENERAL_INFO);
                // This branch does not call showResult. It hides the progress bar itself, sets the
                // general info title and puts the message in place of the progress text.
                ProgressBar progressBar = (ProgressBar)shopActivity.findViewById(R.id.purchase_progress_bar);
                TextView purchaseInitText = (TextView)shopActivity.findViewById(R.id.purchase_init_text);
                progressBar.setVisibility(View.INVISIBLE);
                shopActivity.message = (String)itemData[1];
                purchaseInitText.setText(shopActivity.message);
            }
        }
    }

    /**
     * Deliver extension of subscription.
     * @param serverMessage Message sent from server
     * @param smsNumber SMS number
     * @param smsMessage SMS message
     * @param showStandardPopup True if the usual popup is supposed to be shown
     */
    @Override
    public final void deliverSubscriptionExtension(String serverMessage, String smsNumber, String smsMessage, boolean showStandardPopup) {

        // The log line includes the SMS number and text as well as the current activity.
        String msg = "deliverSubscriptionExtension";
        msg += " message:" + serverMessage;
        msg += " smsNumber:" + smsNumber;
        msg += " smsMessage:" + smsMessage;
        msg += " showPopup:" + showStandardPopup + " currentActivity:" + activity;
        Logger.debugLog.log(msg);

        // The customer type is updated before any screen check, so it is updated even when no
        // matching screen is set.
        PurchaseController.getInstance().updateCustomerType(true, false);
        if (activity instanceof EnterCodeActivity) {
            ((EnterCodeActivity)activity).showExtensionResult(serverMessage);
        }
        else if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            shopActivity.state = 2;
            shopActivity.title = Logger.Strings.get(126);
            shopActivity.message = serverMessage;
            shopActivity.showResult(shopActivity.title, shopActivity.message);
        }
    }

    @Override
    public final void onCodeVerified(String sku) {
        if (activity instanceof EnterCodeActivity) {
            ((EnterCodeActivity)activity).onCodeVerified();
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void purchaseBySms(Object methodObj) {

      // User chose purchase by SMS
      if (activity instanceof ShopPurchaseInProgressActivity) {
          ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
          PaymentMethod method = (PaymentMethod)methodObj;
          // A null method is only logged: no progress is shown and no SMS is sent.
          if (method != null) {
              shopActivity.state = 0;
              shopActivity.getIntent().putExtra("State", shopActivity.state);
              shopActivity.showProcessing();
              // The purchase time is recorded before the SMS is sent.
              Application.lastPurchaseTime = System.currentTimeMillis();
              ShopPurchaseInProgressActivity.startPurchase(method);
              AppContext.getInstance().billingConfig.startPolling("mobileShopPolling", (ShopPurchaseInProgressActivity)activity);
          }
          else {
              Log.e("AndroidUserManager", "PaymentMethod was null in purchaseProduct_TYPE_SMS");
          }
      }
    }

    @Override
    public final void purchaseByGooglePlay(Object methodObj) {

        // User chose purchase by Google Play
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            PaymentMethod method = (PaymentMethod)methodObj;
            // A null method is ignored without logging.
            if (method != null) {
                shopActivity.state = 0;
                shopActivity.getIntent().putExtra("State", shopActivity.state);
                shopActivity.showProcessing();
                BillingManager.requestPurchase(shopActivity, method.sku);
                // In test builds, start polling for the order right away
                if (Application.isTestBuild) {
                    // Outside test builds no polling is started here. Test builds poll by order ID
                    // rather than by "mobileShopPolling".
                    AppContext.getInstance().billingConfig.startPolling(method.orderId, (ShopPurchaseInProgressActivity)activity);
                }
            }
        }
    }

    @Override
    public final void purchaseByAmazon(Object methodObj) {
        // User chose purchase by Amazon
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            PaymentMethod method = (PaymentMethod)methodObj;
            if (method != null) {
                shopActivity.state = 0;
                shopActivity.getIntent().putExtra("State", shopActivity.state);
                shopActivity.showProcessing();
                // Any exception in this block, including one from the logging below, is shown as a
                // service-unavailable error, after the progress view is already showing.
                try {
                    PurchasingManager.initiatePurchaseRequest(method.sku);
                    
                    // Log the purchase details until 1 October 2013
                    Calendar cal = Calendar.getInstance();
                    // clear() zeroes the time fields so the cutoff falls at the start of the day.
                    // Calendar months count from zero.
                    cal.clear();
                    cal.set(2013, 9, 1);
                    Date dt = cal.getTime();
                    if (new Date().before(dt)) {
                        final String msg = "tester: amazonsku: " + method.sku + " introText: " + method.introText;
                        ActivityUtils.log(this.getClass().getName(), msg);
                    }
                }
                catch (Exception e) {
                    shopActivity.onEvent((short)217, (Object)context.getResources().getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE));
                }
            }
        }
    }

    @Override
    public final void purchaseByTest(Object methodObj) {
        // User chose purchase by testing method
        if (Application.isTestBuild) {
            // Reuses the Google Play flow. Outside test builds this call does nothing.
            purchaseByGooglePlay(methodObj);
        }
    }

    /**
     * Show error message for failed purchase.
     * @param errorMessage error message, if present
     */
    public final void showPurchaseError(String errorMessage) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            String message = errorMessage;
            // No message given, use a generic text
            if (errorMessage == null) {
                message = context.getString(R.string.FAILED_TO_GET_SERVICES);
            }
            // Change to 'error' dialog
            shopActivity.showResult(context.getString(R.string.GENERAL_INFO), message);
        }
    }

    /**
     * Handle a list of purchases from Google Play: remove the nonce of the
     * transaction and request item data for the purchases.
     * 
     * @param nonce nonce for this transaction
     * @param basketIds order ID array for all products in the basket.
     */
    public final void handleGooglePlayPurchases(long nonce, String[] basketIds) {

        // Google Play transaction is done, remove nonce
        NonceManager.removeNonce(nonce);
        
        // Request item data from Google Play
        BillingManager.requestItemData(context, basketIds);
    }

    /**
     * Send intent to Purchase in progress activity.
     *
     * @param pendingIntent Returned purchase intent
     * @param purchaseIntent The purchase intent
     */
    public final void forwardPendingIntent(PendingIntent pendingIntent, Intent purchaseIntent) {
        // Ignored unless the purchase-in-progress screen is current.
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity iab = (ShopPurchaseInProgressActivity)activity;
            iab.startIntentSenderCompat(pendingIntent, purchaseIntent);
        }
    }

    /**
     * Purchase a service through the URL of the payment method.
     *
     * @param methodObj Payment method.
     */
    @Override
    public final void purchaseByUrl(Object methodObj) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
            PaymentMethod method = (PaymentMethod)methodObj;
            // Same online check and states as the success branch of onPurchaseInitiated, but the
            // URL comes from the payment method.
            if (ActivityUtils.isNetworkAvailable(shopActivity)) {
                shopActivity.state = 0;
                shopActivity.getIntent().putExtra("State", shopActivity.state);
                shopActivity.showProcessing();
                shopActivity.openUrl(method.url);
                AppContext.getInstance().billingConfig.startPolling("mobileShopPolling", (ShopPurchaseInProgressActivity)activity);
            }
            else {
                shopActivity.state = 1;
                shopActivity.getIntent().putExtra("State", shopActivity.state);
                shopActivity.showServiceUnavailable();
            }

        }
    }

    /** Handle wrong extension codes. An Alert is shown if not on the Setup or Enter Code activity.
     * @param errorMessage error message
     * */
    @Override
    public final void onWrongExtensionCode(byte errorCode, Object errorMessage) {
        // Only SetupActivity needs errorMessage to be a String; EnterCodeActivity receives it as
        // an Object. Any other current activity must be a BaseActivity, because the fallback casts
        // it without a check.
        if (this.activity instanceof SetupActivity) {
            String errorStr = (String) errorMessage;
            ((SetupActivity)activity).showError(errorStr);
        }
        else if (this.activity instanceof EnterCodeActivity) {
            ((EnterCodeActivity)activity).showError(errorMessage);
        }
        else {
            // Other activities use a standard alert.
            BaseActivity mActivity = (BaseActivity)activity;
            mActivity.dismissProgress();
            String text = mActivity.getString(R.string.INFO_SECURITY_WRONG_EXTENSION_CODE);
            mActivity.showAlertDialog(null, text);
        }
    }

    /** {@inheritDoc} */
    @Override
    public final void onServerMessage(String title, String serverMessage, String bodyText1, String bodyText2) {
        // Setup shows title and serverMessage, enter-code shows the two body texts, and the
        // fallback alert shows serverMessage with no title. The fallback requires the current
        // activity to be a BaseActivity.
        if (this.activity instanceof SetupActivity) {
            ((SetupActivity)activity).showMessage(title, serverMessage);
        }
        else if (this.activity instanceof EnterCodeActivity) {
            ((EnterCodeActivity)activity).showMessage(bodyText1, bodyText2);
        }
        else {
            // Other activities use a standard alert.
            BaseActivity mActivity = (BaseActivity)activity;
            mActivity.dismissProgress();
            String text = serverMessage;
            mActivity.showAlertDialog(null, text);
        }
    }

    /**
     * Set an event listener that reacts on server events.
     * @param listener listener
     */
    @Override
    public final void setEventListener(ShopEventListener listener) {
        eventListener = listener;
    }

    /** {@inheritDoc} */
    @Override
    public final void onSetupCompleted() {
        if (activity instanceof SetupActivity) {
            ((SetupActivity)activity).onSetupCompleted();
        }
    }

    /**
     * Show receipt to the user
     * @param title Title from server
     * @param message Receipt text
     */
    @Override
    public final void onPurchaseCompleted(String title, String message) {
        // On the setup screen only onPurchaseCompleted is called. The analytics event and payment
        // cleanup below run for every other activity, even when no screen is set.
        if (this.activity instanceof SetupActivity) {
            SetupActivity setupActivity = (SetupActivity)this.activity;
            setupActivity.onPurchaseCompleted();
        }
        else {
            // Notify Flurry about the purchase
            Map<String, String> logData = new HashMap<String, String>();
            logData.put("type", "Purchase polling OK");
            FlurryAgent.logEvent("Purchase completed", logData);
    
            // In test builds, remove the test payment
            if (Application.isTestBuild) {
                // Test builds remove the test payment keyed by the device serial instead of
                // clearing the pending payment.
                String model = Build.SERIAL;
                AppContext.getInstance().billingConfig.removeTestPayment(model);
            }
            else {
                // No pending payment
                AppContext.getInstance().billingConfig.clearPendingPayment();
            }
    
            if (activity instanceof ShopPurchaseInProgressActivity) {
                ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
                shopActivity.state = 2;
                shopActivity.title = title;
                shopActivity.message = message;
                shopActivity.showResult(shopActivity.title, shopActivity.message);
            }
        }
    }

    /** Reset poll time */
    @Override
    public final void resetPollTime() {
        Application.lastPollTime = System.currentTimeMillis();
    }

    /**
     * Set country code
     * @param countryCode country code
     */
    @Override
    public final void setCountryCode(String countryCode) {
    }

    /**
     * Handle error when validating or fetching purchase item data, or other request
     * source.
     * @param source caller with error
     * @param requestType request type
     * @param responseCode response code
     * @param purchaseData error data
     */
    @Override
    public final void onRequestStatus(BillingHelper source, int requestType, byte responseCode, Object purchaseData) {
        String errorText = null;
        // Only request type 70 carries error text in purchaseData. For other types, or a null
        // text, the purchase screen shows the generic text and the application error display is
        // shown too.
        if (requestType == 70) {
            errorText = (String)purchaseData;
        }
        showPurchaseError(errorText);
        if (errorText == null) {
            AppContext.getInstance().showError(responseCode, purchaseData);
        }
    }

    /**
     * A purchase request has completed. Show the receipt.
     * @param source reference to the caller
     * @param requestType request type that has changed state
     * @param responseData */
    @Override
    public final void onRequestFinished(BillingHelper source, int requestType, Object responseData) {
        String title;
        String message;
        String url;
        Map<String, String> logData;

        // The cast happens before the switch, so responseData must be an Object[] for every
        // request type, including types the switch ignores.
        Object[] itemData = (Object[])responseData;
        switch (requestType) {
            case 68:
                // Notify Flurry about the purchase
                logData = new HashMap<String, String>();
                logData.put("type", "Android Market");
                FlurryAgent.logEvent("Purchase completed", logData);

                // Request item data for the order
                title = (String)itemData[1];
                // For type 68, index 0 holds the order ID and index 1 the receipt text. A null
                // order ID skips the item-data request, but the receipt is still shown.
                message = (String)itemData[0];
                if (message != null) {
                    String[] basketIds = new String[1];
                    basketIds[0] = message;
                    BillingManager.requestItemData(context, basketIds);
                }

                PurchaseController.getInstance().updateCustomerType(true, false);

                // Change to 'receipt'
                if (activity instanceof ShopPurchaseInProgressActivity) {
                    ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
                    shopActivity.state = 2;
                    // The receipt heading goes in as the first argument of showResult and the
                    // server text as the second.
                    url = context.getString(R.string.GENERAL_RECEIPT);
                    shopActivity.showResult(url, title);
                }
                break;

            case 70:
                // Notify Flurry about the purchase
                logData = new HashMap<String, String>();
                logData.put("type", "Amazon Purchase");
                FlurryAgent.logEvent("Purchase completed", logData);

                // For type 70 the receipt text is at index 0.
                title = (String)itemData[0];

                PurchaseController.getInstance().updateCustomerType(true, false);

                // Change to 'receipt'
                if (activity instanceof ShopPurchaseInProgressActivity) {
                    ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
                    shopActivity.state = 2;
                    url = context.getString(R.string.GENERAL_RECEIPT);
                    shopActivity.showResult(url, title);
                }
        }
    }

    /**
     * Confirm purchase.
     * @param methodObj Payment method.
     * @param sourceCo Caller that contains next caller.
     */
    @Override
    public final void confirmPurchase(Object methodObj, RequestListener sourceCo) {
        PaymentMethod method = (PaymentMethod)methodObj;
        // Confirmation is requested even without an order ID. Polling starts only when there is
        // one and the purchase screen is current.
        BillingHelper.requestConfirmation(method.sku, sourceCo, method.orderId);

        if (method.orderId != null) {
            if (activity instanceof ShopPurchaseInProgressActivity) {
                ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity;
                AppContext.getInstance().billingConfig.startPolling("mobileShopPolling", shopActivity);
            }
        }
    }

    /** Show a purchase error on the purchase screen, or through the application otherwise. */
    @Override
    public final void onPurchaseError(byte resourceId, final Object paymentMethodObject) {
        if (activity instanceof ShopPurchaseInProgressActivity) {
            final ShopPurchaseInProgressActivity shopActivity = (ShopPurchaseInProgressActivity)activity; 
            // The update is posted to the UI thread, so this callback may arrive on any thread.
            // The second argument is shown as the message text.
            shopActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shopActivity.showResult(context.getString(R.string.GENERAL_INFO), (String) paymentMethodObject);
                }
            });
        }
        else {
            // Without the purchase screen, the object goes to the application's error display
            // unchanged.
            AppContext.getInstance().showError(resourceId, paymentMethodObject);
        }
    }
}
