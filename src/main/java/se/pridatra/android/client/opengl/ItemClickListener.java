/*
 * Handles a tap on a map popup row. A disruption row opens the traffic details screen for that
 * event; any other row runs its action on its destination from the host activity. Each instance
 * holds either a disruption or a destination with an action, and onClick checks the disruption
 * first.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.io.IOException;

import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.EditInfoActivity;
import se.pridatra.android.client.activity.TrafficDetailsActivity;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.route.Destination;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.route.traffic.Disruption;

/**
 * A click on a row of the map's popup: runs the row's action on its destination from the host
 * screen, or opens the details of its disruption.
 */
final class ItemClickListener implements View.OnClickListener {
	private final Activity activity;
	private final Destination destination;
	private final ItemAction action;
	private final Disruption disruption;

	ItemClickListener(Activity activity, Destination destination, ItemAction action) {
		this.activity = activity;
		this.destination = destination;
		this.action = action;
		this.disruption = null;
	}

	ItemClickListener(Activity activity, Disruption disruption) {
		this.activity = activity;
		this.destination = null;
		// NONE here means the switch would do nothing even without the early return.
		this.action = ItemAction.NONE;
		this.disruption = disruption;
	}

	public void onClick(View view) {
		if (disruption != null) {
			// The details screen gets both the disruption's id and the serialized event.
			Intent intent = IntentReceivers.startActivityWithReceivers(activity, TrafficDetailsActivity.class);
			intent.putExtra("Id", disruption.disruptionId);
			try {
				// Area traffic is not among the route's: the details show the tapped event itself.
				IntentReceivers.putSerialized(intent, "Disruption", disruption);
			} catch (IOException e) {
				// not reached: it is written to memory
			}
			// Started with request code 0, like the other screens opened here, so the host
			// activity's onActivityResult receives the outcome.
			activity.startActivityForResult(intent, 0);
			return;
		}
		switch (action) {
			case CALCULATE_ROUTE:
				DetourController.getInstance().waitForPosition(activity, destination, false, 0);
				break;
			case ADD_STOP:
				// A stop is added by starting DetourController with a route to the destination
				// that the navigation state builds.
				DetourController.getInstance().start(activity,
						AppContext.getInstance().navigationState.createRoute(destination, false, false));
				break;
			case SAVE_FAVOURITE: {
				Intent intent = new Intent(activity, EditInfoActivity.class);
				// The intent carries what ObjectRegistry.register returns for the destination, not
				// the destination itself.
				intent.putExtra("Destination", ObjectRegistry.register(destination));
				activity.startActivityForResult(intent, 0);
				FlurryAgent.logEvent("Saved as favourite");
				break;
			}
			case SHOW_DEST_INFO: {
				Intent intent = IntentReceivers.startActivityWithReceivers(activity, DestinationInfoActivity.class);
				DestinationInfoActivity.putDestinationExtra(intent, destination);
				activity.startActivityForResult(intent, 0);
				break;
			}
			// NONE, and any action without a case, does nothing.
			default:
				break;
		}
	}
}
