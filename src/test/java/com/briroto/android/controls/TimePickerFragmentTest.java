package com.briroto.android.controls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.briroto.android.api.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimePickerFragmentTest {
	private final List<String> heard = new ArrayList<>();

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void draggingTheDialReportsTheDurationExpiryAndConfirm() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		TimePickerFragment picker = new TimePickerFragment();
		picker.setTimeProvider(() -> 1_000_000L);
		picker.setDurationMode(30);
		picker.setOnDurationChangedListener(minutes -> heard.add("duration " + minutes));
		picker.setOnUserActionCompleteListener(type -> heard.add("done " + type));
		picker.setOnConfirmListener((fragment, duration, expire) -> heard.add("confirm " + duration + " " + expire));
		picker.show(activity.getSupportFragmentManager(), "time");
		activity.getSupportFragmentManager().executePendingTransactions();

		View root = picker.getView();
		GTimerView dial = (GTimerView)root.findViewById(R.id.briroto_timer);
		TextView expires = (TextView)root.findViewById(R.id.briroto_text_expires);
		assertEquals(30, picker.getDuration());
		assertTrue(expires.getText().toString().startsWith("Expires at "));

		dial.layout(0, 0, 400, 400);
		// Press on the ring at three o'clock, then drag to six o'clock: a quarter and a half turn.
		touch(dial, MotionEvent.ACTION_DOWN, 390, 200);
		touch(dial, MotionEvent.ACTION_MOVE, 300, 380);
		touch(dial, MotionEvent.ACTION_MOVE, 200, 390);
		touch(dial, MotionEvent.ACTION_UP, 200, 390);
		assertEquals(120, picker.getDuration());
		assertEquals(1_000_000L + 120 * 60000L, picker.getExpireTime());

		root.findViewById(R.id.briroto_button_confirm).performClick();
		assertEquals("[duration 30, duration 60, duration 100, duration 120, done DRAG, confirm 120 " + (1_000_000L + 120 * 60000L) + "]", heard.toString());
	}

	@Test
	public void theDialAtZeroMeansNoExpiryAndTouchesOffTheRingAreIgnored() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		TimePickerFragment picker = new TimePickerFragment();
		picker.setDurationMode(0);
		picker.show(activity.getSupportFragmentManager(), "time");
		activity.getSupportFragmentManager().executePendingTransactions();

		View root = picker.getView();
		GTimerView dial = (GTimerView)root.findViewById(R.id.briroto_timer);
		assertEquals("Does not expire", ((TextView)root.findViewById(R.id.briroto_text_expires)).getText().toString());
		assertEquals(View.GONE, root.findViewById(R.id.briroto_button_confirm).getVisibility());
		dial.layout(0, 0, 400, 400);
		assertEquals(false, dial.handleTouch(200, 200, true, true));
		// Dragged back past twelve o'clock, the dial stays at zero instead of jumping to four hours.
		assertTrue(dial.handleTouch(390, 200, true, true));
		dial.handleTouch(200, 10, true, false);
		dial.handleTouch(150, 10, true, false);
		assertEquals(0, picker.getDuration());
		assertEquals(0, picker.getExpireTime());
	}

	@Test
	public void aPickerThatMayNotBeCancelledStaysOpenOnBack() {
		FragmentActivity activity = Robolectric.setupActivity(FragmentActivity.class);
		TimePickerFragment picker = new TimePickerFragment();
		picker.setCancelAllowed(false);
		picker.show(activity.getSupportFragmentManager(), "time");
		activity.getSupportFragmentManager().executePendingTransactions();

		picker.getDialog().onBackPressed();
		assertTrue(picker.getDialog().isShowing());
	}
}
