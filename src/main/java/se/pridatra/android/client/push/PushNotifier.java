package se.pridatra.android.client.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.activity.MainActivity;
import se.pridatra.android.client.activity.ShopActivity;
import se.pridatra.android.client.activity.ShopProductActivity;
import se.pridatra.android.client.activity.ShowMapActivity;

public final class PushNotifier {
	/**
	 * Create a new intent to be clicked by the user in the notification bar
	 * @param c Context class
	 * @param extras Intent extras
	 * @return Intent to be launched
	 */
	public static Intent createIntent(Context c, Bundle extras)
	{
		Intent notificationIntent = null;
		short messageType = 0;
		try
		{
			// A missing "type" gives parseShort a null and it throws NumberFormatException, as it
			// does for non-numeric or out-of-range text; all of these fall back to type 0, the map
			// screen.
			messageType = Short.parseShort(extras.getString("type"));
		}
		catch(NumberFormatException nfe)
		{
			// let default remain
		}
		
		// Types other than 0, 1 and 2 also open the map screen, like type 0.
		switch(messageType)
		{
		default:
		case 0:
			notificationIntent = new Intent(c, ShowMapActivity.class);
			notificationIntent.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			// CLEAR_TOP reuses a map activity already in the task and closes the activities above
			// it.
			notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			break;
		case 1:
			// With no category the shop list opens; with one, the product screen for that
			// category.
			String category_id = extras.getString("category");
			if(category_id == null)
			{
				notificationIntent = new Intent(c, ShopActivity.class);
			}
			else
			{
				notificationIntent = new Intent(c, ShopProductActivity.class);
				ShopProductActivity.putCategoryId(notificationIntent, category_id);
			}
			notificationIntent.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			break;
		case 2:
			if (Application.isBlackBerry)
			{
				// If we are on a BlackBerry-device
				notificationIntent = new Intent(c, MainActivity.class);
				notificationIntent.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
				// Here "category" carries a URL: on BlackBerry it goes to MainActivity, and on
				// Android it is opened with ACTION_VIEW.
				notificationIntent.putExtra("blackberry_url", extras.getString("category"));
			}
			else
			{
				// If we are on Android
				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(extras.getString("category")));
				notificationIntent.putExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", true);
			}
			break;
		}
		return notificationIntent;
	}

	/**
	 * Show a new notification
	 * @param c Context class
	 * @param subject 
	 * @param message
	 * @param notificationIntent 
	 */
	public static void showNotification(Context c, String subject, String message, Intent notificationIntent)
	{
		NotificationManager nm = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.notification_icon_not;
		long when = System.currentTimeMillis();
		
		Notification notification = new Notification(icon, subject, when);
		
		SharedPreferences prefs = c.getSharedPreferences("PUSH_PREFS", Context.MODE_PRIVATE);
		// IDs cycle from 0 to 31. After 31 the next is (31+1)%32 = 0, so the 33rd notification
		// replaces the first if that one is still showing.
		int notificationID = prefs.getInt("notificationID", 0);
		PendingIntent contentIntent = PendingIntent.getActivity(
				c, 
				notificationID, // request code: each notification its own intent and extras
				notificationIntent, 
				PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT  // immutable: required from Android 12 on; a reused code takes the new extras
				);
		notification.setLatestEventInfo(c, subject, message, contentIntent);
		
		// Auto-cancel removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.defaults |= Notification.DEFAULT_SOUND;
		
		nm.notify(
				notificationID,
				notification);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("notificationID", (notificationID + 1)%32);
		editor.commit();
	}
}
