/*
 * Stand-in for the Amazon in-app purchasing SDK v1's purchase receipt (a billing service not rebuilt
 * here): the sku bought and the purchase's token.
 */
package com.amazon.inapp.purchasing;

public final class Receipt {

	private final String sku;
	private final String purchaseToken;

	Receipt(String sku, String purchaseToken) {
		this.sku = sku;
		this.purchaseToken = purchaseToken;
	}

	public String getSku() {
		return sku;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}
}
