/*
 * Stand-in for the Flurry ads SDK's ad kinds (the service no longer exists): a banner and the two
 * takeover kinds that the app refuses.
 */
package com.flurry.android;

public enum FlurryAdType {
	WEB_BANNER, WEB_TAKEOVER, VIDEO_TAKEOVER
}
