package com.briroto.android.controls;

/**
 * Told of each new expiry time (milliseconds since the epoch, 0 for none) picked on the timer dial.
 */
public interface ExpireTimeChangedListener {
	public void onExpireTimeChanged(long newExpireTime);
}
