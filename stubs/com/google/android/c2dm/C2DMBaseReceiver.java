/*
 * Stand-in for the Android Cloud to Device Messaging (C2DM) client library's service base (C2DM is
 * shut down, so the library can't be had). It turns the platform's intents into
 * the callbacks: a RECEIVE intent is a message, a REGISTRATION intent carries a new id, the end of a
 * registration or an error.
 */
package com.google.android.c2dm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class C2DMBaseReceiver extends IntentService {

	public C2DMBaseReceiver(String senderId) {
		super("C2DMReceiver-" + senderId);
	}

	/** A message for the app. */
	public abstract void onMessage(Context context, Intent intent);

	/** The app is registered under the id. */
	public abstract void onRegistered(Context context, String registrationId);

	/** The app is no longer registered. */
	public abstract void onUnregistered(Context context);

	/** Registration failed. */
	public abstract void onError(String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			onMessage(this, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this);
			} else if (intent.getStringExtra("error") != null) {
				onError(intent.getStringExtra("error"));
			}
		}
	}
}
