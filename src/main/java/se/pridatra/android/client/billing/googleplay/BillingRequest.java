package se.pridatra.android.client.billing.googleplay;

import android.os.Bundle;
import android.os.RemoteException;

import com.android.vending.billing.IMarketBillingService;

/**
 * One request to Google Play's billing service. BillingService sends it once it is bound; its
 * result code arrives later through BillingManager.onRequestResult.
 */
public abstract class BillingRequest {
    private final String productId;
    private final int maxAttempts;
    private int attempts;
    private boolean sent;
    protected long nonce;
    protected String[] notifyIds;

    public BillingRequest(String productId, int maxBillingRequestAttempts) {
        this.productId = productId;
        this.maxAttempts = maxBillingRequestAttempts;
    }

    /** The BILLING_REQUEST name of this request. */
    public abstract String getRequestType();

    public boolean wasSent() {
        return sent;
    }

    public boolean isRestoreRequest() {
        return false;
    }

    public long getNonce() {
        return nonce;
    }

    /** Shows an error unless the code is RESULT_OK. */
    public void onResult(ResponseCode response) {
        BillingManager.onResponseCode(response);
    }

    /** The store's immediate answer, null when the request could not be sent. */
    protected void handleResponse(Bundle response) {
    }

    /** Sends the request through the service (null when the store can't be bound) and registers it. */
    final void send(IMarketBillingService service, String packageName) {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", getRequestType());
        request.putInt("API_VERSION", 2);
        request.putString("PACKAGE_NAME", packageName);
        if (productId != null) {
            request.putString("ITEM_ID", productId);
        }
        if (isRestoreRequest()) {
            nonce = NonceManager.generateNonce();
        }
        if (nonce != 0) {
            request.putLong("NONCE", nonce);
        }
        if (notifyIds != null) {
            request.putStringArray("NOTIFY_IDS", notifyIds);
        }
        Bundle response = null;
        while (service != null && response == null && attempts++ < maxAttempts) {
            try {
                response = service.sendBillingRequest(request);
            } catch (RemoteException e) {
                // tried again up to maxAttempts
            }
        }
        sent = response != null;
        handleResponse(response);
        BillingManager.sendRequest(sent ? response.getLong("REQUEST_ID", -1) : -1, this);
    }
}
