package com.amazon.inapp.purchasing;

/**
 * Stand-in for the Amazon in-app purchasing SDK: the answer to one purchase request.
 */
public class PurchaseResponse {
	public enum PurchaseRequestStatus {
		SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_ENTITLED
	}

	private final String requestId;
	private final PurchaseRequestStatus status;

	public PurchaseResponse(String requestId, PurchaseRequestStatus status) {
		this.requestId = requestId;
		this.status = status;
	}

	public String getRequestId() {
		return requestId;
	}

	public PurchaseRequestStatus getPurchaseRequestStatus() {
		return status;
	}
}
