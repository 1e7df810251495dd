/*
 * Stand-in for the Google Cloud Messaging client library's service base (GCM is shut down, so the
 * library can't be had). It turns the platform's intents into the callbacks:
 * a RECEIVE intent is a message, a REGISTRATION intent carries a new id, an unregistered id or an error.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	protected GCMBaseIntentService(String senderId) {
		super("GCMIntentService-" + senderId);
	}

	/** An error that can't be recovered from. */
	protected abstract void onError(String errorId);

	/** A message for the app. */
	protected abstract void onMessage(Context context, Intent intent);

	/** The app is registered under the id. */
	protected abstract void onRegistered(Context context, String registrationId);

	/** The app is no longer registered under the id. */
	protected abstract void onUnregistered(Context context, String registrationId);

	/** An error worth retrying; answers whether to retry. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (GCMRegistrar.ACTION_RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		} else if (GCMRegistrar.ACTION_REGISTRATION.equals(intent.getAction())) {
			if (intent.getStringExtra("registration_id") != null) {
				onRegistered(this, intent.getStringExtra("registration_id"));
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, intent.getStringExtra("unregistered"));
			} else if (intent.getStringExtra("error") != null) {
				onError(intent.getStringExtra("error"));
			}
		}
	}
}
