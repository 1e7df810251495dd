/*
 * Runs application startup off the main thread and then finishes setup on it. doInBackground marks
 * the activity blocked, registers this task with the Application, and runs its initialize.
 * onPostExecute unblocks the activity and sets up the shared phone-state and location trackers on
 * BaseActivity the first time. It clears the startup task and checks billing support. It may then
 * set the device id and restart the activity's stored intent.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.billing.googleplay.BillingManager;
import se.pridatra.android.client.util.PhoneStateTracker;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.billing.BillingConfig;

public final class StartupTask extends AsyncTask
{
	//---------------------------------------------------------------------------
	// Public methods -----------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public StartupTask(final BaseActivity activity)
	{
		this.activity = activity;
	}
	
	
	protected final Object doInBackground(final Object[] params)
	{
		// execute must be given at least one Application; only the first is used.
		final Application[] apps = (Application[])params;
		
		apps[0].setStartupTask(this);
		// The activity stays blocked from before initialize until onPostExecute clears the flag.
		activity.blocked = true;
		
		apps[0].initialize();
		
		return apps[0];
	}
	
	/**
	 * AsyncTask calls this on the main thread with the Application returned from doInBackground.
	 */
	protected final void onPostExecute(final Object result)
	{
		final Application app = (Application)result;
		
		activity.blocked = false;
		
		// The trackers are static on BaseActivity, so they are created only when missing and are
		// shared by every activity.
		if(BaseActivity.phoneStateTracker == null) BaseActivity.phoneStateTracker = new PhoneStateTracker();
		
		if(BaseActivity.phoneStateTracker != null) {
			final TelephonyManager phoneManager = (TelephonyManager)activity.getSystemService(Context.TELEPHONY_SERVICE);
			// The tracker is registered only for service state changes.
			if(phoneManager != null) phoneManager.listen(BaseActivity.phoneStateTracker, PhoneStateListener.LISTEN_SERVICE_STATE);
		}
		
		if(BaseActivity.locationTracker == null) BaseActivity.locationTracker = activity.createLocationTracker();
		if(BaseActivity.locationTracker != null) BaseActivity.locationTracker.start();
		
		// The Application's reference to this task is cleared once startup has finished.
		app.setStartupTask(null);
		
		BillingManager.checkSupportState(app);
		
		// A restart needs both startIntentOnFinish and a true result from handleSetupRedirect for
		// the stored intent.
		if(startIntentOnFinish && activity.handleSetupRedirect(this.activity.intent)) {
			// With useDeviceSerial the device id comes from Build.SERIAL; otherwise the billing
			// config creates one.
			if(Application.useDeviceSerial) {
				final String serial = Build.SERIAL;
				final BillingConfig config = AppContext.getInstance().billingConfig;
				BillingConfig.setDeviceId(serial);
			}
			else {
				AppContext.getInstance().billingConfig.createDeviceId();
			}
			
			final Intent startIntent = this.activity.intent;
			// CLEAR_TOP brings an existing instance of the target forward and finishes what is
			// above it, instead of adding another copy.
			startIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.activity.startActivity(startIntent);
		}
	}
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public boolean startIntentOnFinish = true;
	
	final BaseActivity activity;
}
