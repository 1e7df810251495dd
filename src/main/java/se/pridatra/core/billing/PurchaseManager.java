package se.pridatra.core.billing;

import android.app.Activity;

import se.pridatra.route.PaymentMethod;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * Starts the purchase of a payment method through the shop callback, by the method's type: a web
 * page, Google Play, SMS, Amazon, the test method, and otherwise the server's own purchase, whose
 * order the server confirms. Also takes the receipts of purchases that need no payment.
 */
public final class PurchaseManager implements RequestListener {
    /** Payment method types. */
    public static final int URL = 1, GOOGLE_PLAY = 2, SMS = 3, AMAZON = 4, TEST = 5;

    private final ShopCallback listener;

    public PurchaseManager(ShopCallback listener) {
        this.listener = listener;
    }

    public ShopCallback getListener() {
        return listener;
    }

    public void startPurchase(PaymentMethod method) {
        switch (method.type) {
            case URL:
                listener.purchaseByUrl(method);
                break;
            case GOOGLE_PLAY:
                listener.purchaseByGooglePlay(method);
                break;
            case SMS:
                listener.purchaseBySms(method);
                break;
            case AMAZON:
                listener.purchaseByAmazon(method);
                break;
            case TEST:
                listener.purchaseByTest(method);
                break;
            default:
                listener.confirmPurchase(method, this);
                break;
        }
    }

    /** A purchase that needs no payment is complete at once, with the given receipt. */
    public void registerReceipt(String receipt, PaymentMethod method, Activity activity, Object data) {
        listener.onPurchaseCompleted(method.header, receipt);
    }

    /** The server's answer to its own purchase: {order id, receipt, paid}. */
    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        Object[] r = (Object[]) result;
        if (Boolean.TRUE.equals(r[2])) {
            listener.onPurchaseCompleted(null, (String) r[1]);
        } else {
            listener.onPurchaseInitiated(new Object[] {r[0], r[1]}, 1);
        }
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        listener.onPurchaseError(status, data);
    }
}
