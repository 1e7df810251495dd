package com.briroto.android.controls;

/**
 * Told when the time picker closes without a confirm.
 */
public interface DismissListener {
	public void onDismissed(TimePickerFragment fragment);
}
