/*
 * Stand-in for the Amazon in-app purchasing SDK v1's purchase receipt (a billing service not rebuilt
 * here): the sku bought and the purchase's token. The stand-in PurchasingManager pays no purchase and
 * so makes none; the app's observer reads them from a successful purchase.
 */
package com.amazon.inapp.purchasing;

public interface Receipt {

	String getSku();

	String getPurchaseToken();
}
