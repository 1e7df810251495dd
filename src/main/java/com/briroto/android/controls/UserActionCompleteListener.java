package com.briroto.android.controls;

/**
 * Told when the user lifts the finger from the timer dial.
 */
public interface UserActionCompleteListener {
	public void onUserActionComplete(UserActionType type);
}
