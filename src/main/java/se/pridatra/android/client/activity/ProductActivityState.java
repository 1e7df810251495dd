package se.pridatra.android.client.activity;

import se.pridatra.route.ProductCategory;
import se.pridatra.route.SubscriptionProposal;

/**
 * What ShopProductActivity keeps across a configuration change: its category, subscriptions and
 * subtitle. The activity itself is not kept, so the old one is not held on to.
 */
final class ProductActivityState {
	private final SubscriptionProposal[] subscriptionProposals;
	private final ProductCategory productCategory;
	private final String subtitle;

	ProductActivityState(ShopProductActivity activity, SubscriptionProposal[] subscriptionProposals,
			ProductCategory productCategory, String subtitle) {
		this.subscriptionProposals = subscriptionProposals;
		this.productCategory = productCategory;
		this.subtitle = subtitle;
	}

	SubscriptionProposal[] getSubscriptionProposals() {
		return subscriptionProposals;
	}

	ProductCategory getProductCategory() {
		return productCategory;
	}

	String getSubtitle() {
		return subtitle;
	}
}
