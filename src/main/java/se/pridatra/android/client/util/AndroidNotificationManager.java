/*
 * Queues notification widgets built from camera, detour, traffic and trip events and shows them
 * one at a time through the listener's activity. Each insert method builds a NotificationWidget
 * from a kind code, a title and a description, attaches the source object, and passes it to
 * enqueueNotification. That method only stores the widget while no listener is set; otherwise it
 * merges the widget into the sorted list on the UI thread. A background NotificationUpdateTask,
 * started only when the list is non-empty, posts advanceQueue to the UI thread about once a
 * second. advanceQueue shows or refreshes the head, prunes inactive widgets and stops updates once
 * the list empties.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.util.Log;
import android.view.View;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicLong;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.sound.logging.Logger;
import se.pridatra.core.map.CameraEvent;
import se.pridatra.core.map.MapUpdates;
import se.pridatra.map.TextUtil;
import se.pridatra.route.GeoPoint;
import se.pridatra.core.route.NotificationBase;
import se.pridatra.sound.route.traffic.DetourInfo;
import se.pridatra.sound.route.traffic.Disruption;
import se.pridatra.android.client.widget.NotificationWidget;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.Sound;

public final class AndroidNotificationManager extends NotificationBase {

	/**
	 * Raw list of NotificationWidget, re-sorted after each UI-thread insertion; advanceQueue works
	 * from index 0, and the click handlers only inspect indexes 0 and 1.
	 */
	ArrayList notifications = new ArrayList();
	/**
	 * Supplies the Activity (by cast) for UI-thread posting and view lookup; while null, widgets
	 * are only accumulated, and NotificationUpdateTask stops updates when it finds it null.
	 */
	NotificationCallback listener = null;
	private NotificationUpdateTask updateTask = null;
	/**
	 * Non-null only between startUpdates starting a thread and stopUpdates, which is how
	 * startUpdates avoids starting a second thread.
	 */
	private Thread updateThread = null;
	/**
	 * A camera warning at exactly this position is skipped once; any insert for another position
	 * clears it. Example: dismissed at P, insert at P is skipped, insert at Q clears it and shows
	 * Q, and a later P shows again.
	 */
	private GeoPoint dismissedWarningPosition = null;
	private GeoPoint dismissedDistancePosition = null;
	/**
	 * advanceQueue shows a waiting head only when its getDelay() is at least this; with delay 3, a
	 * head reporting 2 stays hidden that tick.
	 */
	private int delay = 0;

	public AndroidNotificationManager() {
		// The same task object backs every thread started later; only its running flag is toggled.
		this.updateTask = new NotificationUpdateTask(this);
	}

	/**
	 * Returns true only when a new thread was started; false when one is already running or the
	 * list is empty, in which case enqueueNotification advances the queue itself.
	 */
	public final boolean startUpdates() {
		boolean started = false;

		if (this.updateThread == null && notifications.size() > 0) {
			// Must be set before start, since the task's loop exits at once when running is false.
			this.updateTask.running = true;
			this.updateThread = new Thread(updateTask);
			this.updateThread.setPriority(Thread.MIN_PRIORITY);
			this.updateThread.start();
			started = true;
		}

		return started;
	}

	public final void stopUpdates() {
		// running is cleared before the interrupt so the task's catch block sees false and leaves
		// its loop; nulling the field lets a later startUpdates start a fresh thread.
		if (this.updateThread != null) {
			this.updateTask.running = false;
			this.updateThread.interrupt();
			this.updateThread = null;
		}
	}

	public final void setListener(NotificationCallback listener) {
		this.listener = listener;
	}

	/**
	 * Shared by all instances; getAndIncrement hands out 0, 1, 2, ... without duplicates across
	 * threads.
	 */
	static final AtomicLong idCounter = new AtomicLong();

	public static long nextId() {
		return idCounter.getAndIncrement();
	}

	public final void setDismissedCameraDistancePosition(GeoPoint p) {
		Logger.debugLog.log("AndroidNotificationManager.setDismissedCameraDistancePosition " + p);
		this.dismissedDistancePosition = p;
	}

	public final void setDismissedCameraWarningPosition(GeoPoint p) {
		Logger.debugLog.log("AndroidNotificationManager.setDismissedCameraWarningPosition " + p);
		this.dismissedWarningPosition = p;
	}

	public final void clearDismissedWarningPosition() {
		this.dismissedWarningPosition = null;
	}

	@Override
	public final void insertCameraWarning(CameraEvent cameraEvent) {
		Logger.debugLog.log("AndroidNotificationManager.insertCameraWarning " + cameraEvent);

		if (this.dismissedWarningPosition != null && cameraEvent.position.equals(this.dismissedWarningPosition))
			return; // skip this one. recently dismissed

		// Clearing here limits the suppression to the run of inserts for the same position.
		this.dismissedWarningPosition = null; // let go of old dismiss position

		String title = TextUtil.getText(128);
		String description = cameraEvent.getDescription();

		NotificationWidget cameraWidget = new NotificationWidget(0, title, description);
		cameraWidget.setData(cameraEvent);
		enqueueNotification(cameraWidget);
	}

	@Override
	public final void insertCameraInfo(CameraEvent cameraEvent) {
		// Unlike the warning and distance inserts, no dismissed-position check applies, the widget
		// has no description, and the map is told to refresh after enqueuing.
		String title = TextUtil.getText(1070);
		NotificationWidget cameraWidget = new NotificationWidget(1, title, null);
		cameraWidget.setData(cameraEvent);
		enqueueNotification(cameraWidget);
		MapUpdates.notifyChanged();
	}
	
	@Override
	public final void insertCameraDistance(CameraEvent cameraEvent) {
		Logger.debugLog.log("AndroidNotificationManager.insertCameraDistance dismissedCameraPosition:" + this.dismissedDistancePosition + " " + cameraEvent);

		if (this.dismissedDistancePosition != null && cameraEvent.position.equals(this.dismissedDistancePosition))
			return; // skip this one. recently dismissed

		this.dismissedDistancePosition = null; // let go of old dismiss position

		String title = TextUtil.getText(128);
		String description = cameraEvent.getDescription();

		NotificationWidget cameraWidget = new NotificationWidget(2, title,
				description);
		cameraWidget.setData(cameraEvent);
		enqueueNotification(cameraWidget);
	}

	@Override
	public final void clearDismissedDistancePosition() {
		this.dismissedDistancePosition = null;
	}

	@Override
	public final void insertWarning(DetourInfo warning) {
		String title = warning.name;
		// extraTime may be negative; Math.abs makes the formatted duration non-negative either
		// way.
		String description = TextUtil.formatMessage(1073, TextUtil.formatDuration(Math.abs(warning.extraTime),
				false, 1));
		NotificationWidget warningWidget = new NotificationWidget(3, title, description);
		warningWidget.setData(warning);
		enqueueNotification(warningWidget);
	}

	@Override
	public final void insertFlowMessage(Disruption traffic) {
		String title = traffic.toString();
		String description = traffic.getDescription();
		// Disruptions of type 0 or 1 produce no notification at all.
		if (traffic.type > 1) {
			NotificationWidget msg = new NotificationWidget(4, title, description);
			msg.setData(traffic);
			enqueueNotification(msg);
		}
	}

	@Override
	public final void insertRouteMessage(Disruption msg) {
		String title = msg.toString();
		String description = msg.getDescription();

		// Type 3 messages get kind 5 and all others kind 6; onToggleClicked refuses to toggle
		// either kind.
		NotificationWidget m = new NotificationWidget(6, title, description);
		if (msg.type == 3) {
			m = new NotificationWidget(5, title, description);
		}

		m.setData(msg);
		enqueueNotification(m);
	}

	@Override
	public final void insertTripStatus() {
		NavigationState navigation = AppContext.getInstance().navigationState;

		int activeFlowCount = navigation.getFlowCount();
		int activeMsgCount = navigation.getMessageCount(2);

		// Enqueued only when the route has a destination and there is at least one flow or a
		// non-zero message count; the title is formatted from the flow count alone.
		if (navigation.getRoute().getDestination() != null && (activeFlowCount > 0 || activeMsgCount != 0)) {
			String title = TextUtil.formatMessage(846, TextUtil.formatElapsed(activeFlowCount));
			String description = TextUtil.getText(861);

			NotificationWidget tripStatusWidget = new NotificationWidget(7,
					title, description);
			tripStatusWidget.setData(navigation);
			enqueueNotification(tripStatusWidget);
			return;
		}

		TextUtil.getText(862);
	}

	private synchronized void enqueueNotification(final NotificationWidget notification) {
		if (this.listener == null) { // just accumulate for now.
			Logger.debugLog.warn("Insert notification failed. No listener.");
			// Remove-then-add moves an equal widget to the end instead of storing a duplicate;
			// nothing is shown until the queue is advanced with a listener present.
			this.notifications.remove(notification);
			this.notifications.add(notification);
		} else {
			Activity activity = (Activity) this.listener.getContext();
			// The merge runs later on the UI thread, after this method has released its lock,
			// alongside advanceQueue and the click handlers, which also run there.
			activity.runOnUiThread(new Runnable() {
				public void run() {
					NotificationWidget n = null;
					if (notifications.size() > 0) {
						n = (NotificationWidget) notifications.get(0);
					}

					// A head already on panel 0 or 1 that equals the new widget takes the new
					// content in place and is refreshed with state 5.
					if (n != null && (n.getPanel() == 0 || n.getPanel() == 1) && n.equals(notification)) {
						n.replaceWith(notification);
						n.setState(listener.getContext(), 5);
					} else if (n != null
							&& !n.isPersistent()
							&& n.comparePriority(notification) > 0) {
						// When the head is not persistent and comparePriority reports above 0, the
						// head is marked shown and set to state 2 before the new widget is merged.
						n.markShown();
						n.setState(listener.getContext(), 2);
						// indexOf relies on equals, so an existing equal entry receives the new
						// content through replaceWith rather than gaining a twin.
						int i = notifications.indexOf(notification);
						if (i != -1) {
							n = (NotificationWidget) notifications.get(i);
							n.replaceWith(notification);
						} else {
							notifications.add(notification);
						}
					} else {
						int i = notifications.indexOf(notification);
						if (i != -1) {
							n = (NotificationWidget) notifications.get(i);
							n.replaceWith(notification);
						} else {
							notifications.add(notification);
						}
					}

					// The sort decides which widget becomes the new head at index 0.
					Collections.sort(notifications);

					// With a thread already running or no entries, the queue is advanced once here
					// so the change appears without waiting for the next tick.
					if (!startUpdates()) {
						advanceQueue();
					}
				}
			});
		}

	}

	/*
	 * Manages notification queue. Called approximately every second from
	 * updateTask
	 */
	synchronized final void advanceQueue() {

		// Only the head is acted on: every branch breaks except the removal of an inactive widget.
		// For [inactive A, inactive B, active C], A and B are dismissed and removed, then C is
		// considered.
		for (Iterator it = notifications.iterator(); it.hasNext();) {
			NotificationWidget n = (NotificationWidget) it.next();

			// Parsed as (panel 0 and active) or panel 1: a head already on a panel is refreshed
			// with state 5 and nothing new is shown.
			if (n.getPanel() == 0 && n.isActive() || n.getPanel() == 1) {
				if (this.listener != null) {
					n.setState(listener.getContext(), 5);
				}
				break;
			}
			if (!n.isActive()) {
				dismissNotification(n);
				it.remove();
				continue;
			}

			// A head not yet on a panel is prepared and shown only with a listener present and
			// once its delay reaches the manager's delay; otherwise it waits for a later call.
			if (this.listener != null && n.getDelay() >= this.delay) {
				n.prepare();

				this.listener.setNotificationId(n.getType());
				
				// An id of -1 skips the sound command.
				if (n.getId() != -1) {
					Sound.sendCommand(n.getId(), (byte)0);
				}
				n.setState(this.listener.getContext(), 0);

			}
			break;
		}

		// An empty list after pruning hides the popup through the listener and stops the update
		// thread.
		if (notifications.size() == 0 && this.listener != null) {
			this.listener.dismissNotification();
			stopUpdates();
		}

	}

	/**
	 * Hides the view matching the widget's panel (0 is the front panel, 1 the expanded one),
	 * logging rather than throwing on lookup errors, then sets state 3 regardless; removal from
	 * the list is left to the caller.
	 */
	private synchronized void dismissNotification(NotificationWidget n) {
		// Hide panel
		try {
			if (n.getPanel() == 0) {
				Activity activity = (Activity) listener.getContext();
				activity.findViewById(R.id.frontNotificationPanel).setVisibility(View.GONE);
			} else if (n.getPanel() == 1) {
				Activity activity = (Activity) listener.getContext();
				activity.findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
			}
		} catch (Exception e) {
			Log.w("AndroidNotificationManager", "Failed to dismiss notification", e);
		}

		// call back
		n.setState(this.listener.getContext(), 3);
	}

	public final synchronized void onDismissClicked(View view) {
		NotificationWidget n = this.findByDismissButton(view);

		if (n == null) {
			Log.e("AndroidNotificationManager", "Didn't find notification for dismissbutton: " + view);
		} else {
			dismissNotification(n);
		}
		// Runs even when no widget matched, so inactive entries are pruned and the next head
		// shown.
		advanceQueue(); // shows next or dismiss popup
	}

	public final synchronized void onToggleClicked(View v) {
		NotificationWidget n = null;

		// Matches by view identity against the first two entries only; later entries cannot be
		// toggled.
		if (!this.notifications.isEmpty() && v == ((NotificationWidget) this.notifications.get(0)).getView()) {
			n = (NotificationWidget) this.notifications.get(0);
		} else if (this.notifications.size() > 1 && v == ((NotificationWidget) this.notifications.get(1)).getView()) {
			n = (NotificationWidget) this.notifications.get(1);
		}

		if (n == null) {
			Log.e("AndroidNotificationManager", "Didn't find notification for view: " + v);
		} else if (n.getType() == 5 || n.getType() == 6) {
			Log.i("AndroidNotificationManager", "Toggling of flow messages not allowed.");
		} else {
			// Toggle states
			if (n.getPanel() == 0) {
				// Any widget already on panel 1 is set to state 2 before this one expands, so one
				// widget at a time is expanded.
				NotificationWidget expanded = findByType(1);
				if (expanded != null) {
					expanded.setState(this.listener.getContext(), 2);
				}
				FlurryAgent.logEvent("Notification expanded");
				n.setState(this.listener.getContext(), 1);
			} else if (n.getPanel() == 1) {
				NotificationWidget front = findByType(0);
				NotificationWidget third = findByType(2);

				// With a widget on the front panel, the expanded view is hidden and this widget
				// goes to state 4; otherwise it is set to state 1 and logged as expanded.
				if (front != null) {
					Activity activity = (Activity) this.listener.getContext();
					activity.findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
					n.setState(this.listener.getContext(), 4);
				} else {
					FlurryAgent.logEvent("Notification expanded");
					n.setState(this.listener.getContext(), 1);
				}

				// A widget on panel 2 is reset to state 0 in both cases.
				if (third != null) { // Make sure it is updated
					third.setState(this.listener.getContext(), 0);
				}
			}
		}
	}

	/**
	 * Returns the first widget whose getPanel() equals the argument; the variable is reset on each
	 * miss, so a full miss returns null.
	 */
	private NotificationWidget findByType(int type) {
		NotificationWidget expanded = null;
		for (Iterator it = this.notifications.iterator(); it.hasNext();) {
			expanded = (NotificationWidget) it.next();
			if (expanded.getPanel() == type) {
				break;
			} else {
				expanded = null;
			}
		}
		return expanded;
	}

	private NotificationWidget findByDismissButton(View view) {
		NotificationWidget n = null;
		try {
			// The dismiss button is expected three parent levels below the parent of the widget's
			// view; exceptions while walking parents are logged and null is returned.
			if (!this.notifications.isEmpty()
					&& (view.getParent().getParent().getParent() == ((NotificationWidget) this.notifications.get(0))
							.getView().getParent())) {
				n = ((NotificationWidget) this.notifications.get(0));
			} else if (this.notifications.size() > 1
					&& (view.getParent().getParent().getParent() == ((NotificationWidget) this.notifications.get(1))
							.getView().getParent())) {
				n = ((NotificationWidget) this.notifications.get(1));
			}
		} catch (Exception e) {
			Log.w("AndroidNotificationManager", "Failed to find dismiss button", e);
		}
		return n;
	}

	/**
	 * Stops no thread and hides no panel; the next advanceQueue with a listener sees the empty
	 * list and dismisses the popup.
	 */
	public final void clearAll() {
		this.notifications.clear();
	}

	public final void resetDelay() {
		this.delay = 0;
	}

	public final void setDelay(int delay) {
		this.delay = delay;
	}

	/**
	 * Returns true only when a widget is on panel 1 and a listener is set; that widget's view is
	 * hidden and it gets state 3.
	 */
	public final boolean dismissExpanded() {
		NotificationWidget expanded = findByType(1);
		if (expanded != null && this.listener != null) {
			Activity activity = (Activity) this.listener.getContext();
			activity.findViewById(R.id.expandedNotificationPanel).setVisibility(View.GONE);
			expanded.setState(this.listener.getContext(), 3);
			return true;
		}
		return false;
	}
}
