/*
 * Hosts a timer view in a titleless dialog, keeping its settings and reporting its values back
 * through listeners. Setters store their values in fields and push them to the timer view when it
 * exists. onCreateView reapplies the stored settings to a fresh view and wraps the view's
 * callbacks so duration and expire time are cached here before being forwarded. Because the
 * instance is retained, the fields outlive rotation while the views are rebuilt each time. A
 * confirm click dismisses the dialog and reports the cached values; any other dismissal is
 * reported from onDestroy.
 */
package com.briroto.android.controls;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.briroto.android.api.R;
import com.briroto.android.kit.send.TextBuilder;

import java.util.Date;

public class TimePickerFragment extends DialogFragment {
	//  IMPLEMENTATION ///////////////////////////////////////////////////////////////////////

	public TimePickerFragment() {
		// Set dialog style.
		setStyle(STYLE_NO_TITLE, R.style.Theme_Briroto_Dialog);

		// Retain instance on rotate.
		setRetainInstance(true);
	}

	// Listeners.
	public void setOnConfirmListener(ConfirmListener listener) {
		// Visibility is recomputed at once if the button exists; otherwise onCreateView applies
		// it.
		confirmListener = listener;

		// Update visibility of confirm button.
		updateConfirmVisibility();
	}

	public void setOnDismissListener(DismissListener listener) {
		dismissListener = listener;
	}

	public void setOnDurationChangedListener(DurationChangedListener listener) {
		durationChangedListener = listener;
	}

	public void setOnExpireTimeChangedListener(ExpireTimeChangedListener listener) {
		expireTimeChangedListener = listener;
	}
	
	public void setOnUserActionCompleteListener(UserActionCompleteListener listener) {
		onUserActionCompleteListener = listener;
	}
	
	public void setTimeProvider(TimeProvider provider) {
		timeProvider = provider;

		// Before onCreateView, or after onDestroyView, the view is null; the provider stays stored
		// and is applied when the view is next created.
		if (null != timerView) {
			timerView.setTimeProvider(provider);
		}
	}

	public void setDurationMode(int minutes) {
		if (null != timerView) {
			timerView.setDurationMode(minutes);
		}

		// Remember option so we can restore it.
		durationMode = minutes;
		// The two modes are exclusive: -1 marks the unused one, so onCreateView reapplies only the
		// last mode chosen.
		modifyMode = -1L;
	}
	
	public void setModifyMode(long mode) {
		if (null != timerView) {
			timerView.setModifyMode(mode);
		}

		// Remember option so we can restore it.
		modifyMode = mode;
		durationMode = -1;
	}

	public void setConfirmAllowed(boolean allowed) {
		confirmAllowed = allowed;

		// Update visibility of confirm button.
		updateConfirmVisibility();
	}

	public void setCancelAllowed(boolean allowed) {
		cancelAllowed = allowed;
		// setCancelable decides whether the dialog may be cancelled, for example with the back
		// button.
		setCancelable(allowed);
	}
	 
	public int getDuration() {
		// Stays -1 until onCreateView reads the timer view, then follows its duration change
		// callbacks.
		return duration;
	}
	
	public long getExpireTime() {
		return expireTime;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Load view.
		View view = inflater.inflate(R.layout.briroto_time_picker_fragment, null);

		// Reference views.
		expiresText = (TextView)view.findViewById(R.id.briroto_text_expires);
		timerView = (GTimerView)view.findViewById(R.id.briroto_timer);
		// The confirm button is optional and every use of it is null-checked; only the timer view
		// is required.
		confirmButton = (Button)view.findViewById(R.id.briroto_button_confirm);

		// Update confirm visibility.
		updateConfirmVisibility();

		// Verify references.
		if (null == timerView) {
			throw new IllegalStateException("GTimePickerFragment requires that briroto_time_picker_fragment layout contains briroto_timer.");
		}

		// Pass along listeners.
		timerView.setOnDurationChangedListener(new DurationChangedListener() {
			@Override
			public void onDurationChanged(int newDuration) {
				// Remember duration.
				duration = newDuration;

				// Fire duration changed.
				if (null != durationChangedListener) {
					// Cached before forwarding, so getDuration already returns the new value when
					// the listener runs.
					durationChangedListener.onDurationChanged(newDuration);
				}
			}
		});
		timerView.setOnExpireTimeChangedListener(new ExpireTimeChangedListener() {
			@Override
			public void onExpireTimeChanged(long newExpireTime) {
				// Remember expire time.
				expireTime = newExpireTime;

				// Fire expire time changed.
				if (null != expireTimeChangedListener) {
					// The label is refreshed after the listener runs, from the cached expire time.
					expireTimeChangedListener.onExpireTimeChanged(newExpireTime);
				}

				// Update text.
				updateExpireText();
			}
		});
		timerView.setOnUserActionCompleteListener(new UserActionCompleteListener() {
			@Override
			public void onUserActionComplete(UserActionType type) {
				// If we have complete listener
				if (null != onUserActionCompleteListener) {
					// Fire action complete.
					onUserActionCompleteListener.onUserActionComplete(type);
				}
			}
		});
		
		// Setup time provider and durations.
		if (null != timeProvider) {
			timerView.setTimeProvider(timeProvider);
		}
		// Settings made while no view existed are reapplied here; setDurationMode sets modifyMode
		// back to -1, which keeps the two modes exclusive.
		if (-1 != durationMode) {
			setDurationMode(durationMode);
		}
		else if (-1 != modifyMode) {
			setModifyMode(modifyMode);
		}

		// Initialize values.
		duration = timerView.getDuration();
		// Read after the provider and mode are applied, so the cached values match the view's
		// starting state.
		expireTime = timerView.getExpireTime();

		// Update expires text.
		updateExpireText();

		// Initialize confirm button.
		if (null != confirmButton) {
			confirmButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// We successfully confirmed.
					dismissHandled = true;
					// dismissHandled is set before dismiss so onDestroy does not also report a
					// dismissal; the confirm listener then receives the cached duration and expire
					// time.
					dismiss();

					// Fire confirmed.
					if (null != confirmListener) {
						confirmListener.onConfirm(TimePickerFragment.this, duration, expireTime);
					}
				}
			});
		}

		return view;
	}

	@Override
	public void onDestroyView() {
		// Clear the dismiss message of a retained dialog.
		if ((null != getDialog()) && (getRetainInstance())) {
			// Clearing the dismiss message stops the dialog's dismiss message from being sent when
			// the view of a retained instance is torn down, as on rotation.
			getDialog().setDismissMessage(null);
		}

		// Call super.
		super.onDestroyView();

		// Cleanup.
		timerView = null;
		// The instance outlives its views; with these nulled, the setters skip view updates until
		// the next onCreateView.
		expiresText = null;
		confirmButton = null;
	}

	@Override
	public void onDestroy() {
		// Call super.
		super.onDestroy();

		// Handle dismiss (if necessary), then cleanup.
		if (!dismissHandled && (null != dismissListener)) {
			// Runs only when the dialog closed some way other than the confirm button; because the
			// instance is retained, this happens on final destruction, not on rotation.
			dismissListener.onDismissed(this);
		}
		confirmListener = null;
		dismissListener = null;
		durationChangedListener = null;
		expireTimeChangedListener = null;
		onUserActionCompleteListener = null;
		
		timeProvider = null;
	}

	final void updateExpireText() {
		if (null != expiresText) {
			// Update expiration label.
			if (expireTime > 0) {
				// Grab resources.
				Resources res = getResources();
				String text = res.getString(R.string.briroto_time_picker_expires_at);

				// Grab format.
				int idx = text.indexOf("{0}");
				// The formatted time replaces the three-character "{0}": for "A{0}B" at 3:05 PM
				// the result is "A", then " 3:05 pm" inside a group, then "B".
				if (idx >= 0) {
					// Adjust text.
					String left = text.substring(0, idx);
					java.text.DateFormat df = DateFormat.getTimeFormat(getActivity());
					CharSequence cs = new TextBuilder().append(left)
							.beginGroup().append(" " + df.format(new Date(expireTime)).toLowerCase()).endGroup()
							.append(text.substring(idx + 3)).getText();
					expiresText.setText(cs, TextView.BufferType.SPANNABLE);
				}
				else {
					expiresText.setText(text);
				}
			}
			else {
				// Update text.
				expiresText.setText(R.string.briroto_time_picker_no_expire_time);
			}
		}
	}

	private void updateConfirmVisibility() {
		if (null != confirmButton) {
			// Shown when either confirmAllowed is set or a confirm listener exists.
			confirmButton.setVisibility(((confirmAllowed) || (null != confirmListener)) ? View.VISIBLE : View.GONE);
		}
	}

	//  LISTENERS ////////////////////////////////////////////////////////////////////////////

	ConfirmListener confirmListener;
	private DismissListener dismissListener;
	DurationChangedListener durationChangedListener;
	ExpireTimeChangedListener expireTimeChangedListener;
	UserActionCompleteListener onUserActionCompleteListener;
	
	//  FIELDS ///////////////////////////////////////////////////////////////////////////////

	private TimeProvider timeProvider;
	/**
	 * -1 means the mode is unset.
	 */
	int durationMode = -1;
	long modifyMode = -1;

	int duration = -1;
	/**
	 * -1 until onCreateView; updateExpireText treats any value of zero or below as no expire time.
	 */
	long expireTime = -1;

	boolean confirmAllowed;
	boolean cancelAllowed;
	/**
	 * Set only by a confirm click, so that onDestroy skips the dismiss listener.
	 */
	boolean dismissHandled;

	//  VIEWS ////////////////////////////////////////////////////////////////////////////////

	private GTimerView timerView;
	private TextView expiresText;
	private Button confirmButton;
}
