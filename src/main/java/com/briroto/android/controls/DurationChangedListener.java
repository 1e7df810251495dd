package com.briroto.android.controls;

/**
 * Told of each new duration, in minutes, picked on the timer dial.
 */
public interface DurationChangedListener {
	public void onDurationChanged(int newDuration);
}
