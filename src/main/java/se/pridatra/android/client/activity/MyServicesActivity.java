/*
 * Asks the billing service for the user's profile as soon as the screen is created, behind a
 * spinner that can be cancelled. When the request finishes, each subscription becomes one row of
 * its name and an active or inactive label. A status event closes the spinner and goes to the
 * shared service-event handling.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.map.TextUtil;
import se.pridatra.route.ProfileResponse;
import se.pridatra.route.SubscriptionProposal;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * The user's subscriptions, from the profile the server sends: each with whether it is active.
 */
public class MyServicesActivity extends BaseActivity implements RequestListener {
	private CompositeAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ensureInitialized())
			return;
		setContentView(R.layout.activity_my_services);
		setTitle(getString(R.string.MOBILE_SHOP_SUBSCRIPTIONS));
		ListView list = (ListView) findViewById(android.R.id.list);
		list.setEmptyView(findViewById(android.R.id.empty));
		adapter = new CompositeAdapter(this, R.layout.composite_list_item_level_1_no_icon);
		list.setAdapter(adapter);
		// The request reports back to this activity, through onRequestFinished or onRequestStatus.
		showSpinnerAndCancel(null, TextUtil.getText(323), BillingManager.createRequest(this, 1, this));
	}

	@Override
	public void onRequestFinished(BillingHelper request, int code, Object result) {
		dismissProgress();
		for (SubscriptionProposal subscription : ((ProfileResponse) result).getSubscriptions()) {
			// Only status 1 counts as active; 0 or any other value is shown as not active.
			String state = getString(subscription.status == 1 ? R.string.MY_SERVICES_ACTIVE : R.string.MY_SERVICES_NOT_ACTIVE);
			// Each subscription becomes a fixed entry with id 0 whose text is the joined "name:
			// state". The entries are added after any rows already in the adapter.
			adapter.add(new ListEntry(this, (short) 0, subscription.name + ": " + state));
		}
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
		dismissProgress();
		handleServiceEvent(request, code, status, data);
	}
}
