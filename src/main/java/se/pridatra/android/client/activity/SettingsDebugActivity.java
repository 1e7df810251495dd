/*
 * Builds one check box per key. Each box starts from that key's stored boolean in the DebugConfig
 * preferences file, or false when the key is absent, and each change is written straight back
 * under the same key. Unless DebugConfig is enabled, the screen closes at once without content.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import se.pridatra.android.client.debug.DebugConfig;

/**
 * The debug switches of DebugConfig, one box each, kept in its preferences; the screens take them
 * on their next resume. Only while DebugConfig is enabled (the drawer shows the row only then).
 */
public class SettingsDebugActivity extends BaseActivity {
	/**
	 * These are the preference keys and also the box labels. DebugConfig reads "logDump" and
	 * "notificationTest" only together with its "enabled" flag.
	 */
	private static final String[] KEYS = {"debugLayout", "debugMemory", "debugHttp", "debugGps", "debugRouting",
			"debugRendering", "debugSound", "debugTiles", "debugSearch", "debugTraffic", "logDump", "notificationTest"};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ensureInitialized())
			return;
		if (!DebugConfig.getInstance(this).isEnabled()) {
			finish();
			return;
		}
		setTitle("Debug Settings");
		// This is the file name and mode that DebugConfig reads, so its getters see what these
		// boxes write.
		final SharedPreferences prefs = getSharedPreferences(DebugConfig.PREFS, Context.MODE_PRIVATE);
		LinearLayout boxes = new LinearLayout(this);
		boxes.setOrientation(LinearLayout.VERTICAL);
		for (final String key : KEYS) {
			CheckBox box = new CheckBox(this);
			box.setText(key);
			box.setChecked(prefs.getBoolean(key, false));
			box.setOnCheckedChangeListener(new OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton button, boolean checked) {
					// apply saves in the background, so a tap does not wait on storage.
					prefs.edit().putBoolean(key, checked).apply();
				}
			});
			boxes.addView(box);
		}
		ScrollView scroll = new ScrollView(this);
		scroll.addView(boxes);
		setContentView(scroll);
	}
}
