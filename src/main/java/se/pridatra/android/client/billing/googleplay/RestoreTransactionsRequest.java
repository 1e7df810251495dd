/*
 * Restore-transactions request; its restore flag makes BillingManager.sendRequest discard the
 * request's nonce when the request was not sent.
 */
package se.pridatra.android.client.billing.googleplay;

/**
 * Restores the transactions from Google Play.
 */
public final class RestoreTransactionsRequest extends BillingRequest {

    public RestoreTransactionsRequest(String productId, int maxBillingRequestAttempts) {
        super(productId, maxBillingRequestAttempts);
    }

    @Override
    public String getRequestType() {
        return "RESTORE_TRANSACTIONS";
    }

    @Override
    public boolean isRestoreRequest() {
        return true;
    }

    @Override
    public void onResult(ResponseCode response) {
        // Base result handling runs first, and onRestoreComplete is then called only for
        // RESULT_OK.
        super.onResult(response);

        if (response == ResponseCode.RESULT_OK) {
            BillingManager.onRestoreComplete();
        }
    }
}
