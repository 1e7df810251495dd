package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.route.PaymentMethod;

/**
 * Row of the payment screen: one payment method, its header and intro text.
 */
final class PaymentMethodItem extends CompositeItem {
	private final PaymentMethod method;

	PaymentMethodItem(ShopPaymentActivity activity, PaymentMethod method) {
		this.method = method;
	}

	public String getTitle() {
		return method.header;
	}

	public String getSubtitle() {
		return method.introText;
	}

	public PaymentMethod getPaymentMethod() {
		return method;
	}
}
