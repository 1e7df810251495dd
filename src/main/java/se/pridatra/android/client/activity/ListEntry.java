package se.pridatra.android.client.activity;

import se.pridatra.route.SubscriptionProposal;

/**
 * Row of the account screens, shown by its text: a fixed entry with its id, or one of the user's
 * subscriptions (id 0).
 */
final class ListEntry {
	private final short id;
	private final String text;
	private final SubscriptionProposal subscription;

	ListEntry(BaseActivity activity, short id, String text) {
		this.id = id;
		this.text = text;
		this.subscription = null;
	}

	ListEntry(BaseActivity activity, SubscriptionProposal subscription) {
		this.id = 0;
		this.text = subscription.name;
		this.subscription = subscription;
	}

	short getId() {
		return id;
	}

	SubscriptionProposal getSubscription() {
		return subscription;
	}

	@Override
	public String toString() {
		return text;
	}
}
