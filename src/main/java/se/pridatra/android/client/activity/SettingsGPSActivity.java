/*
 * Shows a single-choice list of every provider LocationManager reports, with an automatic entry
 * put first. Tapping row 0 calls restartLocationTracking; any other row passes that provider's
 * name to startLocationTracking.
 */
package se.pridatra.android.client.activity;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

/**
 * Where the position comes from: automatic (GPS and network), or one location provider of the
 * device. The choice restarts the location tracking with it.
 */
public class SettingsGPSActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ensureInitialized())
			return;
		final ListView list = new ListView(this);
		setContentView(list);
		setTitle(getString(R.string.SETTINGS_GPS));
		// The list is copied into an ArrayList so the automatic entry can be inserted at index 0,
		// which moves each provider down one place. Row n > 0 is then providers.get(n).
		final List<String> providers = new ArrayList<String>(((LocationManager) getSystemService(Context.LOCATION_SERVICE)).getAllProviders());
		providers.add(0, getString(R.string.GPSSETTINGS_AUTOMATIC));
		list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, providers));
		// No row is checked when the screen opens, because setItemChecked is never called.
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (position == 0) {
					restartLocationTracking();
				} else {
					startLocationTracking(providers.get(position));
				}
			}
		});
	}
}
