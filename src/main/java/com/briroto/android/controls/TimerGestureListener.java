/*
 * Routes gestures to the timer view. Down and scroll go to onTouch in modify mode and to
 * handleTouch otherwise. Single taps always go to handleTouch.
 */
package com.briroto.android.controls;

import android.view.GestureDetector;
import android.view.MotionEvent;

class TimerGestureListener extends GestureDetector.SimpleOnGestureListener {
	final GTimerView timerView;

	TimerGestureListener(GTimerView timerView) {
		this.timerView = timerView;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return (timerView.isModifyMode())
				? timerView.onTouch(e.getX(), e.getY())
				: timerView.handleTouch(e.getX(), e.getY(), true, true);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Uses e2, the current pointer position, not e1, where the scroll began.
		return (timerView.isModifyMode())
				? timerView.onTouch(e2.getX(), e2.getY())
				: timerView.handleTouch(e2.getX(), e2.getY(), true, false);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		timerView.handleTouch(e.getX(), e.getY(), false, true);
		// Returns false whatever handleTouch reports.
		return false;
	}
}
