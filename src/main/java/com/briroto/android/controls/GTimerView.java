package com.briroto.android.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * The timer dial of the time picker. One turn of the dial is MAX_MINUTES; a touch on the ring
 * picks the minutes at its angle, clockwise from twelve o'clock, in steps of STEP_MINUTES. In
 * duration mode the minutes are the duration of a new share; in modify mode they are the time left
 * of a share whose expiry is being changed. Either way the expiry time is the clock's time plus
 * the minutes, and 0 (no expiry) while the dial is at zero.
 */
public class GTimerView extends View {
	public static final int MAX_MINUTES = 4 * 60;
	public static final int STEP_MINUTES = 5;

	private final GestureDetector detector;
	private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint handPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();

	private TimeProvider timeProvider;
	private DurationChangedListener durationListener;
	private ExpireTimeChangedListener expireListener;
	private UserActionCompleteListener actionListener;

	private boolean modifyMode;
	private boolean dragged;
	private int duration;
	private long expireTime;

	public GTimerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(16 * density);
		ringPaint.setColor(Color.LTGRAY);
		handPaint.setStyle(Paint.Style.STROKE);
		handPaint.setStrokeWidth(16 * density);
		handPaint.setColor(Color.rgb(0x1E, 0x6F, 0xC8));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(32 * density);
		textPaint.setColor(Color.DKGRAY);
		detector = new GestureDetector(context, new TimerGestureListener(this));
	}

	public void setTimeProvider(TimeProvider provider) {
		timeProvider = provider;
	}

	public void setOnDurationChangedListener(DurationChangedListener listener) {
		durationListener = listener;
	}

	public void setOnExpireTimeChangedListener(ExpireTimeChangedListener listener) {
		expireListener = listener;
	}

	public void setOnUserActionCompleteListener(UserActionCompleteListener listener) {
		actionListener = listener;
	}

	public boolean isModifyMode() {
		return modifyMode;
	}

	/** Picks a duration for a new share, starting at the given minutes. */
	public void setDurationMode(int minutes) {
		modifyMode = false;
		setMinutes(minutes);
	}

	/** Changes the expiry of a share that expires at the given time; the dial starts at its time left. */
	public void setModifyMode(long expire) {
		modifyMode = true;
		long left = expire - now();
		setMinutes((left > 0) ? (int)((left + 59999) / 60000) : 0);
	}

	/** @return the minutes on the dial */
	public int getDuration() {
		return duration;
	}

	public long getExpireTime() {
		return expireTime;
	}

	/** A touch in modify mode: the dial follows the finger wherever it is. */
	public boolean onTouch(float x, float y) {
		setMinutes(minutesAt(x, y, false));
		return true;
	}

	/**
	 * A touch in duration mode. A new touch (start) must land on the ring; while tracking, the
	 * dial follows the finger. A touch that is no longer tracked is a completed tap.
	 */
	public boolean handleTouch(float x, float y, boolean tracking, boolean start) {
		if (!tracking) {
			complete(UserActionType.TAP);
			return true;
		}
		if (start) {
			float dx = x - getWidth() / 2f;
			float dy = y - getHeight() / 2f;
			float radius = Math.min(getWidth(), getHeight()) / 2f;
			double distance = Math.sqrt(dx * dx + dy * dy);
			if ((distance > radius) || (distance < radius / 3)) {
				return false;
			}
		}
		setMinutes(minutesAt(x, y, !start));
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean handled = detector.onTouchEvent(event);
		if (MotionEvent.ACTION_MOVE == event.getActionMasked()) {
			dragged = true;
		}
		else if ((MotionEvent.ACTION_UP == event.getActionMasked()) && dragged) {
			complete(UserActionType.DRAG);
		}
		return handled || dragged;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int preferred = (int)(200 * getResources().getDisplayMetrics().density);
		int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float inset = ringPaint.getStrokeWidth() / 2;
		oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
		canvas.drawOval(oval, ringPaint);
		canvas.drawArc(oval, -90, 360f * duration / MAX_MINUTES, false, handPaint);
		String text = String.format("%d:%02d", duration / 60, duration % 60);
		canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2, textPaint);
	}

	private void complete(UserActionType type) {
		dragged = false;
		if (null != actionListener) {
			actionListener.onUserActionComplete(type);
		}
	}

	private int minutesAt(float x, float y, boolean dragging) {
		double angle = Math.toDegrees(Math.atan2(x - getWidth() / 2f, getHeight() / 2f - y));
		if (angle < 0) {
			angle += 360;
		}
		int minutes = (int)Math.round(angle * MAX_MINUTES / 360 / STEP_MINUTES) * STEP_MINUTES;
		// Dragged past twelve o'clock, the dial stays at its end rather than jumping to the other one.
		if (dragging && (duration > MAX_MINUTES * 3 / 4) && (minutes < MAX_MINUTES / 4)) {
			return MAX_MINUTES;
		}
		return (dragging && (duration < MAX_MINUTES / 4) && (minutes > MAX_MINUTES * 3 / 4)) ? 0 : minutes;
	}

	private void setMinutes(int minutes) {
		minutes = Math.max(0, Math.min(MAX_MINUTES, minutes));
		long expire = (minutes > 0) ? now() + minutes * 60000L : 0;
		boolean changed = (minutes != duration);
		duration = minutes;
		if (changed && (null != durationListener)) {
			durationListener.onDurationChanged(minutes);
		}
		if (expire != expireTime) {
			expireTime = expire;
			if (null != expireListener) {
				expireListener.onExpireTimeChanged(expire);
			}
		}
		invalidate();
	}

	private long now() {
		return (null != timeProvider) ? timeProvider.getTime() : System.currentTimeMillis();
	}
}
