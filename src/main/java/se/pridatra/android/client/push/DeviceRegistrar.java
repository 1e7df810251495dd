/*
 * Reports push registration changes to the server through BillingHelper.setPushRegistration. It
 * mirrors the current id in the PUSH_PREFS preferences under deviceRegistrationID, which
 * C2DMReceiver reads back when unregistering. Registration sends from a new thread, while
 * unregistration sends on the caller's thread. Both use a fresh instance as the listener, and its
 * callbacks do nothing.
 */
package se.pridatra.android.client.push;

import android.content.Context;
import android.content.SharedPreferences;

import se.pridatra.android.client.Application;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * A class for sending push registration information to the server
 */
public final class DeviceRegistrar implements RequestListener {

	public static void register(Context context, final String regId) {
		// Send the registration ID, prefixed with the platform, to the server
		Thread t = new Thread(new Runnable() {
			@Override
			public final void run()
			{
				DeviceRegistrar dr = new DeviceRegistrar();
				if(Application.isBlackBerry)
					BillingHelper.setPushRegistration(dr, "blackberry:" + regId, true);
				else
					BillingHelper.setPushRegistration(dr, "android:" + regId, true);
			}
		});
		// The preference is written right after the thread starts, without waiting for the server
		// call, so the stored id does not tell whether sending it succeeded.
		t.start();
		
		SharedPreferences prefs = context.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("deviceRegistrationID", regId);
		editor.commit();
	}

	public static void unregister(Context context, String regId) {
		
		DeviceRegistrar dr = new DeviceRegistrar();
		BillingHelper.setPushRegistration(dr, regId, false);
		
		SharedPreferences prefs = context.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("deviceRegistrationID");
		editor.commit();
		
	}

	@Override
	public final void onRequestStatus(BillingHelper billingHelper, int requestCode, byte status, Object data)
	{
	}

	@Override
	public final void onRequestFinished(BillingHelper billingHelper, int requestCode, Object data)
	{
	}

}
