/*
 * Stand-in for the Google Cloud Messaging client library (GCM is shut down). Registration makes an
 * id on this machine and hands it to the app's push service in the registration intent that the
 * platform would send to the service that the manifest declares, which handles it through
 * GCMBaseIntentService.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.util.Log;

import java.util.UUID;

public final class GCMRegistrar {

	static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final String PREFS = "GCMRegistrar";
	private static final String KEY_ID = "registrationId";

	private GCMRegistrar() {
	}

	/** Registers the app and delivers the new id to its push service. */
	public static void register(Context context, String... senderIds) {
		String id = "local-" + UUID.randomUUID();
		context.getSharedPreferences(PREFS, 0).edit().putString(KEY_ID, id).commit();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("registration_id", id));
	}

	/** Drops the registration and tells the push service which id is gone. */
	public static void unregister(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS, 0);
		String id = prefs.getString(KEY_ID, "");
		prefs.edit().remove(KEY_ID).commit();
		deliver(context, new Intent(ACTION_REGISTRATION).putExtra("unregistered", id));
	}

	/** Called when the registering screen is destroyed; the stand-in holds no receiver to release. */
	public static void onDestroy(Context context) {
	}

	/** Starts the app's push service, the manifest's service that extends GCMBaseIntentService. */
	private static void deliver(Context context, Intent intent) {
		try {
			ServiceInfo[] services = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), PackageManager.GET_SERVICES).services;
			for (int i = 0; services != null && i < services.length; i++) {
				if (isPushService(services[i].name)) {
					context.startService(intent.setClassName(context, services[i].name));
					return;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			// the app's own package is always found
		}
		Log.e("GCMRegistrar", "no push service in the manifest");
	}

	private static boolean isPushService(String name) {
		try {
			return GCMBaseIntentService.class.isAssignableFrom(
					Class.forName(name, false, GCMRegistrar.class.getClassLoader()));
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}
}
