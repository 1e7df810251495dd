/*
 * Handles GCM callbacks the same way C2DMReceiver handles C2DM ones. Message extras go to
 * PushNotifier.createIntent, and a notification is shown and a Flurry event logged only when both
 * subject and message are present. Registration changes go to DeviceRegistrar. The id for
 * unregistration arrives from the library instead of being read from preferences.
 */
package se.pridatra.android.client.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService {

	public GCMIntentService() {
		super("");
	}

	@Override
	protected final void onError(String errorId)
	{
		Log.e("GCMIntentService", "Error in push handling, errorId: " + errorId);
	}



	@Override
	protected final void onMessage(Context context, Intent intent)
	{
		Log.d("GCMIntentService", "onmessage: " + intent.toString());
		Bundle extras = intent.getExtras();
		String subject;
		String message;
		if(extras != null)
		{
			Log.d("GCMIntentService", extras.toString());
			subject = (String)extras.get("subject");
			message = (String)extras.get("message");
			
			Intent notificationIntent = PushNotifier.createIntent(context, extras);
			
			// Returning here also skips the Flurry event, so only notifications that were shown
			// get counted.
			if(subject == null || message == null)
				return;
			
			PushNotifier.showNotification(context, subject, message, notificationIntent);
			FlurryAgent.logEvent("Generating push notification");
		}
	}

	@Override
	protected final void onRegistered(Context context, String registrationId)
	{
		DeviceRegistrar.register(context, registrationId);
	}


	@Override
	protected final void onUnregistered(Context context, String registrationId)
	{
		DeviceRegistrar.unregister(context, registrationId);
	}

	@Override
	protected final boolean onRecoverableError(Context context, String registrationId)
	{
		return super.onRecoverableError(context, registrationId);
	}

}
