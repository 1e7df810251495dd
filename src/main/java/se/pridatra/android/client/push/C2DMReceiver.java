/*
 * Handles C2DM push callbacks. A message with extras becomes a tap target through
 * PushNotifier.createIntent, and it is shown as a notification only when both subject and message
 * are present. Registration and unregistration go to DeviceRegistrar, which keeps the id in the
 * PUSH_PREFS preferences. Errors are only logged.
 */
package se.pridatra.android.client.push;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.android.c2dm.C2DMBaseReceiver;

public class C2DMReceiver extends C2DMBaseReceiver {

	public C2DMReceiver() {
		super("YOUR_SENDER_ID");
	}

	@Override
	public final void onMessage(Context context, Intent intent)
	{
		Bundle extras = intent.getExtras();
		if(extras != null)
		{
			String subject = (String)extras.get("subject");
			String message = (String)extras.get("message");
			
			Intent notificationIntent = PushNotifier.createIntent(context, extras);
			
			if(subject == null || message == null)
				return;
			
			PushNotifier.showNotification(context, subject, message, notificationIntent);
		}
	}
	
	@Override
	public final void onRegistered(Context context, String registrationId)
	{
		DeviceRegistrar.register(context, registrationId);
	}


	@Override
	public final void onUnregistered(Context context)
	{
		// Reads back the id that DeviceRegistrar.register stored; it is null if none was saved or
		// unregister already removed it.
		SharedPreferences prefs = context.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
		String regId = prefs.getString("deviceRegistrationID", null);
		 
		DeviceRegistrar.unregister(context, regId);
	}

	@Override
	public final void onError(String errorId)
	{
		Log.e("C2DMReceiver", "Error in push handling, errorId: " + errorId);
	}
}
