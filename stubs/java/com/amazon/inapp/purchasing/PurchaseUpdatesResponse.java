/*
 * Unlike the SDK's class, this stub has no offset and no flag for more pages of updates.
 */
package com.amazon.inapp.purchasing;

import java.util.Set;

/**
 * Stand-in for the Amazon in-app purchasing SDK: the user's purchases since an offset.
 */
public class PurchaseUpdatesResponse {
	public enum PurchaseUpdatesRequestStatus {
		SUCCESSFUL, FAILED
	}

	private final PurchaseUpdatesRequestStatus status;
	private final Set<Receipt> receipts;
	private final Set<String> revokedSkus;

	public PurchaseUpdatesResponse(PurchaseUpdatesRequestStatus status, Set<Receipt> receipts, Set<String> revokedSkus) {
		this.status = status;
		this.receipts = receipts;
		this.revokedSkus = revokedSkus;
	}

	public PurchaseUpdatesRequestStatus getPurchaseUpdatesRequestStatus() {
		return status;
	}

	public Set<Receipt> getReceipts() {
		return receipts;
	}

	public Set<String> getRevokedSkus() {
		return revokedSkus;
	}
}
