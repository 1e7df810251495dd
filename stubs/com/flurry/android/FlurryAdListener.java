/*
 * Stand-in for the Flurry ads SDK's ad listener (the service no longer exists, and the stand-in
 * FlurryAds serves no ad): the callbacks an ad space's owner implements.
 */
package com.flurry.android;

public interface FlurryAdListener {

	void spaceDidReceiveAd(String adSpace);

	void spaceDidFailToReceiveAd(String adSpace);

	boolean shouldDisplayAd(String adSpace, FlurryAdType adType);

	void onAdOpened(String adSpace);

	void onAdClicked(String adSpace);

	void onAdClosed(String adSpace);

	void onApplicationExit(String adSpace);

	void onRendered(String adSpace);

	void onRenderFailed(String adSpace);

	void onVideoCompleted(String adSpace);
}
