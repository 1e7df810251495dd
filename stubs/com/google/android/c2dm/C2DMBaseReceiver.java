/*
 * Stand-in for the Android Cloud to Device Messaging (C2DM) client library's service base (C2DM is
 * shut down, and the app calls the library's obfuscated names). It turns the platform's intents into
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
	public abstract void a(Context context, Intent intent);

	/** The app is registered under the id. */
	public abstract void a(Context context, String registrationId);

	/** The app is no longer registered. */
	public abstract void a(Context context);

	/** Registration failed. */
	public abstract void a(String errorId);

	@Override
	protected final void onHandleIntent(Intent intent) {
		if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) {
			a(this, intent);
		} else if ("com.google.android.c2dm.intent.REGISTRATION".equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				a(this, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				a(this);
			} else if (intent.getStringExtra("error") != null) {
				a(intent.getStringExtra("error"));
			}
		}
	}
}
