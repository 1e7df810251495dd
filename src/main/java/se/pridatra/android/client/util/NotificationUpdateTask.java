/*
 * Runs on the manager's update thread. While running is true, it posts advanceQueue to the
 * listener's UI thread about once a second. With no listener it calls stopUpdates instead, which
 * ends the loop.
 */
package se.pridatra.android.client.util;

import android.app.Activity;
import android.util.Log;

final class NotificationUpdateTask implements Runnable {
	final AndroidNotificationManager owner;
	/**
	 * Volatile so that a write from stopUpdates on another thread is seen by the loop.
	 */
	volatile boolean running;

	NotificationUpdateTask(AndroidNotificationManager owner) {
		this.owner = owner;
		running = false;
	}

	public final void run() {
		while (running) {
			if( this.owner.listener == null ) {
				owner.stopUpdates();
			} else {
				Activity activity = (Activity) this.owner.listener.getContext();
				activity.runOnUiThread(new Runnable() {
					public void run() {
						owner.advanceQueue();
					}
				});
			}

			try {
				Thread.sleep(1000L);
				continue;
			} catch (InterruptedException e) {
				Log.w("AndroidNotificationManager", "Interrupted update thread sleep.", e);
				// An interrupt from stopUpdates ends the loop because running was cleared first;
				// an interrupt while still running just continues.
				if (running) {
					continue;
				}
			}
			break;
		}
	}
}
