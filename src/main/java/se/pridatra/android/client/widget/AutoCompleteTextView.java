/*
 * An autocomplete field that offers suggestions even when empty and ties its drop-down to focus.
 * Gaining focus filters the current text, asks for the soft keyboard and opens the list; losing
 * focus hides the keyboard and closes it. Suggestions come from whichever source the last setter
 * chose: a location-history group by index, or a set of named locations headed by a
 * current-location entry. One of the setters must run before refreshSuggestions can fill anything,
 * because the adapter is created lazily there.
 */
package se.pridatra.android.client.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.IBinder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;

import java.util.Enumeration;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.sound.logging.Logger.DebugLog;
import se.pridatra.sound.core.util.PositionProvider;
import se.pridatra.route.FeatureFlags;
import se.pridatra.sound.route.LocationHistory;
import se.pridatra.route.NamedLocation;

public class AutoCompleteTextView extends android.widget.AutoCompleteTextView {

	private ArrayAdapter adapter;
	/**
	 * -1 means no history group is selected, so refreshSuggestions falls back to the location set.
	 */
	private int groupIndex = -1;
	private FeatureFlags locations;
	private boolean popupShowing;

	public AutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init();
	}

	public AutoCompleteTextView(Context context) {
		super(context);
		this.init();
	}

	public AutoCompleteTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init();
	}

	/**
	 * Together with a threshold of 0, this lets filtering run and the list open for any text
	 * length, including empty text.
	 */
	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && adapter != null) {
			performFiltering(getText(), 0);
		}
		if (focused) {
			Activity activity = (Activity) getContext();
			if (activity != null && this != null) {
				InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				IBinder token = activity.getCurrentFocus().getWindowToken();
				if (mgr != null && token != null) {
					mgr.showSoftInput(this, 0);
				}
			}
			// Deferred to the message queue, so the drop-down opens on a later pass after this
			// focus callback returns.
			post(new Runnable() {

				public void run() {
					showDropDown();
				}
			});
		} else if (!focused) {
			ActivityUtils.hideKeyboard((Activity) getContext());
			dismissDropDown();
		}
	}

	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		DebugLog.log("isPopupShowing: " + isPopupShowing());
		// Back on key-down closes the list and drops focus, which runs the focus-loss branch above
		// to hide the keyboard; returning true keeps the press from reaching the activity.
		if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			dismissDropDown();
			clearFocus();
			return true;
		}
		return super.onKeyPreIme(keyCode, event);
	}

	private void init() {
		setThreshold(0);
		setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				showDropDown();
			}
		});
	}

	@Override
	public void dismissDropDown() {
		// Errors from the popup are caught here and in showDropDown, so a failed open or close
		// does not propagate; popupShowing mirrors the state after the call.
		try {
			super.dismissDropDown();
			popupShowing = isPopupShowing();
		} catch (Throwable t) {
			Log.e("AutomcompleteTextView", "dismiss drop down failed", t);
		}
	}

	@Override
	public void showDropDown() {
		try {
			super.showDropDown();
			popupShowing = isPopupShowing();
		} catch (Throwable t) {
		}
	}

	/**
	 * Selecting a group clears any location set; both setters share this lazy adapter creation.
	 */
	public final void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
		locations = null;
		if (adapter == null) {
			adapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_list_item);
			this.setAdapter(adapter);
		}
	}

	public final void setLocations(FeatureFlags locations) {
		this.groupIndex = -1;
		this.locations = locations;
		if (adapter == null) {
			adapter = new ArrayAdapter<String>(getContext(), R.layout.autocomplete_list_item);
			this.setAdapter(adapter);
		}
	}

	/**
	 * Rebuilds the list from scratch, and the group index wins over locations. With groupIndex 2,
	 * the names from history group 2 are listed in their stored order; with -1 and a location set,
	 * the current-location label comes first, followed by each entry's name. If neither source is
	 * set, the list is left empty.
	 */
	public final void refreshSuggestions() {
		if (adapter != null) {
			adapter.clear();
			if (groupIndex >= 0) {
				Vector items = LocationHistory.instance.getEntries(groupIndex);
				if (items != null) {
					int size = items.size();
					for (int i = 0; i < size; i++) {
						adapter.add(((NamedLocation) items.get(i)).getName());
					}
				}
			} else if (locations != null) {
				Enumeration items = locations.entries.elements();
				// The position is wrapped in a NamedLocation only to read back its name, so the
				// first suggestion is the localized current-location string.
				NamedLocation currentLocation = new NamedLocation(PositionProvider.getCurrentPosition(), getContext().getString(R.string.GENERAL_MY_CURRENT_LOCATION));
				adapter.add(currentLocation.getName());
				while (items.hasMoreElements()) {
					adapter.add(((NamedLocation) items.nextElement()).getName());
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

}
