/*
 * Shows one SubscriptionProposal as a CompositeItem row, with its name as title and its price as
 * subtitle. getProposal hands the proposal back.
 */
package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.route.SubscriptionProposal;

/**
 * Row of a product category: one subscription, its name and price.
 */
final class ProductListItem extends CompositeItem {
	private final SubscriptionProposal proposal;

	ProductListItem(ShopProductActivity activity, SubscriptionProposal proposal) {
		this.proposal = proposal;
	}

	public String getTitle() {
		return proposal.name;
	}

	public String getSubtitle() {
		return proposal.price;
	}

	public SubscriptionProposal getProposal() {
		return proposal;
	}
}
