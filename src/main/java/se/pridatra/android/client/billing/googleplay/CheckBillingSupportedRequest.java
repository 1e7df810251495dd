/*
 * Checks whether in-app billing is supported and records the outcome in BillingManager's shared
 * support state.
 */
package se.pridatra.android.client.billing.googleplay;

import android.os.Bundle;

/**
 * Request that checks whether in-app billing is supported.
 */
public final class CheckBillingSupportedRequest extends BillingRequest {

    public CheckBillingSupportedRequest(String productId, int maxBillingRequestAttempts) {
        super(productId, maxBillingRequestAttempts);
    }

    @Override
    public String getRequestType() {
        return "CHECK_BILLING_SUPPORTED";
    }

    @Override
    protected void handleResponse(Bundle response) {
        // Support is decided by whether the request was sent; the response bundle is not read.
        BillingManager.setSupported(wasSent());
    }
}
