/*
 * Stand-in for the Amazon in-app purchasing SDK v1's answer to a purchase (a billing service not
 * rebuilt here): its status, the user and request ids, and the receipt of a successful purchase.
 */
package com.amazon.inapp.purchasing;

public final class PurchaseResponse {

	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final String requestId;
	private final String userId;
	private final PurchaseRequestStatus status;
	private final Receipt receipt;

	PurchaseResponse(String requestId, String userId, PurchaseRequestStatus status, Receipt receipt) {
		this.requestId = requestId;
		this.userId = userId;
		this.status = status;
		this.receipt = receipt;
	}

	public String getRequestId() {
		return requestId;
	}

	public String getUserId() {
		return userId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}

	/** The receipt of a successful purchase, else null. */
	public Receipt getReceipt() {
		return receipt;
	}
}
