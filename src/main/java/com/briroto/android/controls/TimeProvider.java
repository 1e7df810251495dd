package com.briroto.android.controls;

/**
 * The clock the timer dial counts expiry times from, such as the sharing service's clock.
 */
public interface TimeProvider {
	/**
	 * @return the current time in milliseconds since the epoch
	 */
	public long getTime();
}
