/*
 * Stand-in for the Amazon in-app purchasing SDK v1, a billing service that is not rebuilt here. Every
 * purchase is answered unpaid (FAILED, no receipt) under a user id made on this machine. Answers reach
 * the registered observer on the main thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {

	private static final String USER_ID = "local-" + UUID.randomUUID();
	private static BasePurchasingObserver observer;

	private PurchasingManager() {
	}

	/** Keeps the observer and tells it the SDK is there, in sandbox mode: this is no real store. */
	public static void registerObserver(final BasePurchasingObserver purchasingObserver) {
		observer = purchasingObserver;
		post(new Runnable() {
			public void run() {
				purchasingObserver.onSdkAvailable(true);
			}
		});
	}

	/** Starts a purchase of the sku; the observer gets its answer, unpaid. Returns the request's id. */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final BasePurchasingObserver current = observer;
		if (current != null) {
			post(new Runnable() {
				public void run() {
					current.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID,
							PurchaseResponse.PurchaseRequestStatus.FAILED, null));
				}
			});
		}
		return requestId;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
