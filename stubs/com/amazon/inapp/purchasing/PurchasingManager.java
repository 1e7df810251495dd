/*
 * Stand-in for the Amazon in-app purchasing SDK v1, a billing service that is not rebuilt here. Every
 * purchase is answered unpaid (FAILED) under a user id made on this machine; only a test's own call
 * to answerPurchasesWith may change that. Answers reach the registered observer on the main thread.
 */
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public final class PurchasingManager {

	private static final String USER_ID = "local-" + UUID.randomUUID();
	private static BasePurchasingObserver observer;
	private static PurchaseResponse.PurchaseRequestStatus answer = PurchaseResponse.PurchaseRequestStatus.FAILED;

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

	/** Starts a purchase of the sku; the observer gets its answer. Returns the request's id. */
	public static String initiatePurchaseRequest(String sku) {
		final String requestId = UUID.randomUUID().toString();
		final PurchaseResponse.PurchaseRequestStatus status = answer;
		final Receipt receipt = status == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL
				? new Receipt(sku, UUID.randomUUID().toString()) : null;
		final BasePurchasingObserver current = observer;
		if (current != null) {
			post(new Runnable() {
				public void run() {
					current.onPurchaseResponse(new PurchaseResponse(requestId, USER_ID, status, receipt));
				}
			});
		}
		return requestId;
	}

	/** For tests only: how later purchases are answered. */
	public static void answerPurchasesWith(PurchaseResponse.PurchaseRequestStatus status) {
		answer = status;
	}

	private static void post(Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(runnable);
	}
}
