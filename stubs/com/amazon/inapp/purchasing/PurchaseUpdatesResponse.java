/*
 * Stand-in for the Amazon in-app purchasing SDK v1's answer to a purchase updates request,
 * a billing service not rebuilt here.
 * The stand-in PurchasingManager sends none; the app's observer only receives the type.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseUpdatesResponse {

	private PurchaseUpdatesResponse() {
	}
}
