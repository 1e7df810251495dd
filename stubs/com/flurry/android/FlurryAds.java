/*
 * Stand-in for the Flurry ads SDK, a service that no longer exists: no ad is ever served, so an ad
 * space stays as the app left it.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;

public final class FlurryAds {

	private FlurryAds() {
	}

	public static void displayAd(Context context, String adSpaceName, ViewGroup adSpace) {
		Log.i("FlurryAds", "no ad to display in " + adSpaceName);
	}
}
