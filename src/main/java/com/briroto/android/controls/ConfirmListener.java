package com.briroto.android.controls;

/**
 * Told when the user confirms the time picker: the chosen duration in minutes and the expiry time.
 */
public interface ConfirmListener {
	public void onConfirm(TimePickerFragment fragment, int duration, long expireTime);
}
