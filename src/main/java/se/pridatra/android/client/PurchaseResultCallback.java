package se.pridatra.android.client;

import se.pridatra.route.ProfileResponse;

/**
 * Callback that is called when the purchase response has arrived.
 *
 */
public interface PurchaseResultCallback {
    /** Called with the purchase result
     * @param purchaseResult result
     */
    void onResult(ProfileResponse purchaseResult);
}
