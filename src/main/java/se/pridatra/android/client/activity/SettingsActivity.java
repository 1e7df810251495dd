/*
 * Lists the children of each drawer menu entry whose action is the settings button and that has
 * children, and opens the activity a row names when it is tapped. Labels go into the adapter in
 * the same order as the items go into screens, so a row's position is also its item's index in
 * screens.
 */
package se.pridatra.android.client.activity;

import java.util.ArrayList;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.drawer.DrawerMenu;
import se.pridatra.android.client.drawer.DrawerMenuItem;

/**
 * The settings menu: the settings screens of the drawer's settings group, each opened by its row.
 */
public class SettingsActivity extends BaseActivity {
	private final ArrayList<DrawerMenuItem> screens = new ArrayList<DrawerMenuItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When ensureInitialized returns false the screen builds no list.
		if (!ensureInitialized())
			return;
		ListView list = new ListView(this);
		setContentView(list);
		setTitle(getString(R.string.BUTTON_SETTINGS));
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		for (DrawerMenuItem item : DrawerMenu.buildMenu(this)) {
			if (item.getAction() == R.string.BUTTON_SETTINGS && item.hasChildren()) {
				for (DrawerMenuItem screen : item.getChildren()) {
					screens.add(screen);
					adapter.add(screen.getLabel());
				}
			}
		}
		list.setAdapter(adapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The item's activity name gets the "activity." prefix and goes through
				// qualifyName; for a name "SettingsGPSActivity" the class started is
				// qualifyName("activity.SettingsGPSActivity").
				startActivity(new Intent().setClassName(SettingsActivity.this,
						qualifyName("activity." + screens.get(position).getActivityName())));
			}
		});
	}
}
