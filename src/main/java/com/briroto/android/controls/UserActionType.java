package com.briroto.android.controls;

/**
 * How the user set the timer dial: a tap on it, or a drag along it.
 */
public enum UserActionType {
	TAP, DRAG
}
