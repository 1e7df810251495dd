/*
 * Builds the map settings screen: a map-type spinner filled from the map kinds AppSettings
 * reports, checkboxes for traffic, favourites, speed cameras and an optional destination list, and
 * a clear-cache row labelled with the cache size. Checkbox changes go straight into AppSettings or
 * MapRenderer and set settingsChanged, while the spinner only sets the flag. onPause then calls
 * saveSettings, which turns the selected text into mapType and the alternative-map flag, schedules
 * a map reload when that flag flips, and saves. Cache clearing runs through handler messages and
 * ends when onRequestFinished receives code 67, which refreshes the size label.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import prirotor.map.n;
import se.pridatra.android.client.opengl.MapRenderer;
import se.pridatra.android.platform.maps.DeviceInfo;
import se.pridatra.android.data.loading.LoadingManager;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.route.MapCache;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.logging.Logger.DebugLog;

public class SettingsMapActivity extends BaseActivity implements n, RequestListener {

	/**
	 * Cached in onCreate and fetched again in onStart if still null; the listeners, saveSettings
	 * and updateCacheSize all reach their views through it.
	 */
	LinearLayout layout;
	/**
	 * Comes from the saved state or, failing that, from the launching intent's "listName" extra,
	 * and is written back in onSaveInstanceState.
	 */
	String destinationListName;
	/**
	 * Created when cache clearing starts and dismissed when onRequestFinished gets code 67.
	 */
	ProgressDialog progressDialog;
	private int pendingTerrain = -1;

	boolean settingsChanged = false;

	/**
	 * Message 3 asks for confirmation, OK posts message 0, which clears the cache files and shows
	 * a progress dialog. That dialog is dismissed when onRequestFinished receives code 67. Message 2
	 * saves settings.
	 */
	Handler mClearMapCacheHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case 0:
				// The files are cleared first and the spinner shown afterwards; the spinner stays
				// up until code 67 arrives.
				MapCache.clearFiles(SettingsMapActivity.this, null);
				progressDialog = SettingsMapActivity.showSpinner(SettingsMapActivity.this, null, getString(R.string.GENERAL_PLEASE_WAIT));
				break;
				
			case 3:
				createConfirmDialog(SettingsMapActivity.this.getString(R.string.INFO_CLEAR_MAP_CACHE), SettingsMapActivity.this.getString(R.string.INFO_CLEAR_MAP_CACHE), 
						R.string.BUTTON_CANCEL, null, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// OK does not clear anything directly but posts message 0, so the
								// clearing runs in a later pass of this handler.
								mClearMapCacheHandler.sendEmptyMessage(0);
							}
						}).show();
				break;
                
			case 2:
				saveSettings();
				break;
			default:
				break;
			}
	    }
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		
		if (ensureInitialized()) {
			setContentView(R.layout.activity_settings_map);
			this.setTitle(R.string.SETTINGS_MAP_SETTINGS);
			layout = (LinearLayout)findViewById(R.id.settingsMapView);
			AppSettings settings = AppSettings.getInstance();
			
			// there is always standard
			Spinner combo = (Spinner)layout.findViewById(R.id.settings_hybrid_choice);
			// Entries are added in a fixed order: 905 first, then 904 when the alternative map is
			// available, 730 for terrain and 732 for the extra map. saveSettings maps 730 to
			// mapType 1, 732 to mapType 3, 904 to the alternative-map flag and anything else to
			// mapType 0.
			ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
			ad.setDropDownViewResource(R.layout.composite_standard_spinner_item);
			combo.setAdapter(ad);
			
			// The row is hidden only when none of the three map kinds is available. Example: with
			// only hybridMapAvailable set and no alternative map, the adapter holds just the 905
			// entry, so the check below pins the spinner at index 0 and disables it.
			if ((!settings.hybridMapAvailable && (!settings.terrainMapAvailable && !settings.extraMapAvailable))) {
				findViewById(R.id.settings_hybrid_maps_text).setVisibility(View.GONE);
				findViewById(R.id.settings_hybrid_choice).setVisibility(View.GONE);
			} else {
				ad.add(TextUtil.getText(905));
				
				if (LoadingManager.getInstance().isAlternativeMapAvailable()) {
					ad.add(TextUtil.getText(904));
				}
				
				if (settings.terrainMapAvailable) {
					ad.add(TextUtil.getText(730));
				}
				if (settings.extraMapAvailable) {
					ad.add(TextUtil.getText(732));
				}

				ad.notifyDataSetChanged();
				if (combo.getAdapter().getCount() < 2) {
					combo.setSelection(0);
					combo.setEnabled(false);
				} else {
					combo.setEnabled(true);
					// Selection is applied in order: the alternative map first, then mapType 1 or
					// 3 overrides it.
					if (DeviceInfo.isAlternativeMapEnabled()) {
						combo.setSelection(ad.getPosition(TextUtil.getText(904)));
					}
					
				
					if (settings.mapType == 1) {
						DebugLog.log("jdoe: terrain pos: " + ad.getPosition(TextUtil.getText(730)));
						combo.setSelection(ad.getPosition(TextUtil.getText(730)));
					}
					
                    if (settings.mapType == 3) {
						combo.setSelection(ad.getPosition(TextUtil.getText(732)));
					}
				}
			}
				
			// An active route locks the spinner whatever the branches above decided.
			if (AppContext.getInstance().navigationState.getRoute() != null) {
				combo.setEnabled(false);
			}
			
			// The box is on exactly when the traffic type is 65535; any other value shows it off.
			// As with every box here, its listener is attached after the initial setChecked, so
			// filling the screen does not mark settings as changed.
			if (settings.trafficAvailable) {
				int traffType = settings.getTrafficType();
				settings.getTrafficFilter();
				((CheckBox)layout.findViewById(R.id.settings_show_traffic)).setChecked(traffType == 65535 ? true : false);
				((CheckBox)layout.findViewById(R.id.settings_show_traffic)).setOnCheckedChangeListener(createCheckedListener());

			} else {
				((CheckBox)layout.findViewById(R.id.settings_show_traffic)).setVisibility(View.GONE);
			}
	
			((CheckBox)layout.findViewById(R.id.settings_show_favourites)).setChecked(settings.showFavourites);
			((CheckBox)layout.findViewById(R.id.settings_show_favourites)).setOnCheckedChangeListener(createCheckedListener());

			// Saved state takes precedence; the intent extras are used only when there is none.
			if (savedInstanceState == null) {
				savedInstanceState = this.getIntent().getExtras();
			}
			
			if (savedInstanceState != null) {
				destinationListName = savedInstanceState.getString("listName");
			}
			
			((CheckBox)layout.findViewById(R.id.settings_show_destination_list)).setChecked(MapRenderer.showDestinationList);
			((CheckBox)layout.findViewById(R.id.settings_show_destination_list)).setVisibility(View.GONE);
			
			// Without a list name, the destination-list box stays hidden and gets no listener.
			if (destinationListName != null) {
				((CheckBox)layout.findViewById(R.id.settings_show_destination_list)).setText(destinationListName);
				((CheckBox)layout.findViewById(R.id.settings_show_destination_list)).setOnCheckedChangeListener(createCheckedListener());
				((CheckBox)layout.findViewById(R.id.settings_show_destination_list)).setVisibility(View.VISIBLE);
			}
	
			
			if (settings.speedCamerasAvailable) {
				((CheckBox)layout.findViewById(R.id.settings_show_speed_cameras)).setChecked(settings.isShowSpeedCameras());
				((CheckBox)layout.findViewById(R.id.settings_show_speed_cameras)).setOnCheckedChangeListener(createCheckedListener());
			} else {
				((CheckBox)layout.findViewById(R.id.settings_show_speed_cameras)).setVisibility(View.GONE);
			}
			
			((LinearLayout)layout.findViewById(R.id.settings_clear_map_cache)).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Clicking the row only asks for confirmation through message 3; clearing
					// happens after OK.
					mClearMapCacheHandler.sendEmptyMessage(3);
				}
			});

			// Hides the clear-cache row when the cache is absent or empty.
			updateCacheSize();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!initialized && !ensureInitialized()) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		if (layout == null) {
			layout = (LinearLayout)findViewById(R.id.settingsMapView);
		}

		((Spinner)layout.findViewById(R.id.settings_hybrid_choice)).setOnItemSelectedListener(new OnItemSelectedListener() {
			// Any selection marks settings as changed; the map type itself is derived from the
			// selected text only in saveSettings.
			public void onItemSelected(AdapterView parent, View view, int pos, long id) {
				settingsChanged = true;
			}

			public void onNothingSelected(AdapterView parent) {
			}
		});
	}
	
	/**
	 * Each checkbox gets its own instance, and all of them dispatch on the view id; every branch
	 * ends by marking settings as changed.
	 */
	private OnCheckedChangeListener createCheckedListener() {
		
		return new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppSettings settings = AppSettings.getInstance();

				switch (buttonView.getId()) {
				case R.id.settings_show_favourites:
					settings.showFavourites = isChecked;
					break;
				case R.id.settings_show_traffic:
					// Recomputed from the checkbox as 65535 when checked and 0 when not, with the
					// filter reset to 0 either way.
					int traffType = (((CheckBox)layout.findViewById(R.id.settings_show_traffic)).isChecked() ? 65535 : 0);
					settings.setTrafficType(traffType);
					settings.setTrafficFilter(0);
					// Only turning traffic or speed cameras on asks about abroad mode.
					if (isChecked) {
						confirmAbroadModeOff(buttonView);
					}

					break;
				case R.id.settings_show_speed_cameras:
					settings.setShowSpeedCameras(isChecked);
					if (isChecked) {
						confirmAbroadModeOff(buttonView);
					}
					
					break;
				case R.id.settings_show_destination_list:
					// Kept in a static MapRenderer field rather than in AppSettings.
					MapRenderer.showDestinationList = isChecked;
					break;
				default:
					break;
				}
				settingsChanged = true;
			}
		};
	}
	
	
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Keeps the list name, so a recreated activity shows the destination-list box with the
		// same label.
		outState.putString("listName", destinationListName);
	}
	
	final void updateCacheSize() {
		TextView textView = (TextView)((LinearLayout)layout.findViewById(R.id.settings_clear_map_cache)).findViewById(R.id.mapCacheButtonText);
		
		if (MapCache.getInstance() != null && MapCache.getCacheSize() > 0) {
			// Converts bytes to megabytes, floors the result at 0.1 and cuts it (without rounding)
			// to one decimal. For example, 3,500,000 bytes gives 3.337…, shown as "3.3", and
			// 50,000 bytes gives 0.047…, raised to 0.1. The floor also keeps Double.toString out
			// of its exponent form, which it uses below 0.001.
			double size = (((double)MapCache.getCacheSize() / 1024) / 1024);
			
			if (size < 0.1) {
				size = 0.1;
			}
			
			String sizeString = Double.toString(size);
			String sizeSubString = sizeString;
			
			if (sizeString.indexOf(".") != -1) {
				sizeSubString = sizeString.substring(0, sizeString.indexOf(".") + 2);
			}
			
			
			SpannableString ss = new SpannableString(getString(R.string.MAPSETTINGS_CLEAR_MAP_CACHE) + " (" + sizeSubString + " " + getString(R.string.GENERAL_MEGABYTE) + ")");
			// Underlines the whole label, text and size together.
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0); 
			
			textView.setText(ss);
		} else {
			((LinearLayout)layout.findViewById(R.id.settings_clear_map_cache)).setVisibility(View.GONE);
		}
	}
	
	public final void confirmAbroadModeOff(final Object settingControl) {
		// Unlike the general screen, Cancel always unchecks the control; this matches both callers
		// here, since they only ask after a box was turned on.
		if (AppSettings.getInstance().isAbroadMode()) {
			createConfirmDialog(null, this.getString(R.string.GENERALSETTINGS_ABROAD_MODE_WILL_BE_TURNED_OFF), 
					R.string.BUTTON_CANCEL, new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							if (settingControl instanceof CompoundButton) {
								((CompoundButton)settingControl).setChecked(false);
							}
						}
					}, 
					R.string.BUTTON_OK,  new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Abroad mode is switched off before the boxes are re-synced, so any
							// listener those setChecked calls trigger finds it off and opens no
							// further dialog.
							AppSettings.getInstance().setAbroadMode(false);
							SettingsMapActivity.applyAbroadMode(false);
							settingsChanged = true;
							
							//check if we need to update
							AppSettings settings = AppSettings.getInstance();
							
							// The boxes are reset from settings as applyAbroadMode left them, and
							// the control that opened the dialog is then forced back on, keeping
							// the user's choice.
							if (settings.trafficAvailable) {
								int traffType = settings.getTrafficType();
								settings.getTrafficFilter();
								((CheckBox)layout.findViewById(R.id.settings_show_traffic)).setChecked(traffType == 65535 ? true : false);
							}

							((CheckBox)layout.findViewById(R.id.settings_show_favourites)).setChecked(settings.showFavourites);

							((CheckBox)layout.findViewById(R.id.settings_show_destination_list)).setChecked(MapRenderer.showDestinationList);
							
							if (destinationListName != null) {
								((CheckBox)layout.findViewById(R.id.settings_show_destination_list)).setText(destinationListName);
							}
							
							if (settings.speedCamerasAvailable) {
								((CheckBox)layout.findViewById(R.id.settings_show_speed_cameras)).setChecked(settings.isShowSpeedCameras());
							}
							
							((CompoundButton)settingControl).setChecked(true);
						}
					}, 
					new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							
						}
					}
			).show();	
		}
	}
	
	
	@Override
	public final void onRequestFinished(BillingHelper billingHelper, int code, Object object) {
		// Only code 67, which closes the cache-clearing spinner, is handled.
		switch(code) {
			case 67: {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}

				// updateCacheSize changes views, so it is posted with runOnUiThread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateCacheSize();
					}
				});
				
			}
		}
	}

	@Override
	public final void onRequestStatus(BillingHelper billingHelper, int code, byte status, Object object) {
		// Status updates are passed on unchanged to handleServiceEvent.
		handleServiceEvent(billingHelper, code, status, object);
	}

	@Override
	public final void a(Exception e) {

	}

	@Override
	public final void a(prirotor.map.d mapData) {
		// Dismisses the loading dialog when one is showing.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (settingsChanged) {
			saveSettings();
		}
	}

	final void saveSettings() {
		AppSettings settings = AppSettings.getInstance();
		
		boolean mapChange = false;
		// Read before DeviceInfo's flag is changed below, so it can be compared with the state
		// afterwards.
		boolean wasAlternativeMapActive = TextUtil.isAlternativeMapActive();

		if (settings.hybridMapAvailable || settings.terrainMapAvailable || settings.extraMapAvailable ) {
			// The selected entry is matched against the option texts, ignoring case. Example:
			// picking the 730 entry sets mapType 1 and leaves the alternative map off, while
			// picking 904 keeps mapType as it was and turns the alternative map on.
			if (((String)((Spinner)layout.findViewById(R.id.settings_hybrid_choice)).getSelectedItem()).compareToIgnoreCase(TextUtil.getText(730)) == 0) {
		    	AppContext.getInstance().settings.mapType = 1;
		    	mapChange = false;
		    } else if (((String)((Spinner)layout.findViewById(R.id.settings_hybrid_choice)).getSelectedItem()).compareToIgnoreCase(TextUtil.getText(732)) == 0) {
		    	AppContext.getInstance().settings.mapType = 3;
		    	mapChange = false;
		    } else if (((String)((Spinner)layout.findViewById(R.id.settings_hybrid_choice)).getSelectedItem()).compareToIgnoreCase(TextUtil.getText(904)) == 0) {
		    	mapChange = true;
		    } else {
		//Default map
		    	AppContext.getInstance().settings.mapType = 0;
		    	mapChange = false;
		    }
		} else {
			// With no map choices available, mapType is reset to 0 and the alternative map is
			// turned off, since mapChange stays false.
			AppContext.getInstance().settings.mapType = 0;
		}
		
		DeviceInfo.setAlternativeMapEnabled(mapChange);
		
		// force renderer refresh
		boolean mapTurnedOff = wasAlternativeMapActive && !TextUtil.isAlternativeMapActive();
		
		// Turning the alternative map off while data is loaded schedules a reload with argument 0,
		// and turning it on schedules one with 3000; other cases schedule nothing.
		if (LoadingManager.getInstance().isLoaded() && mapTurnedOff)
		{
			LoadingManager.getInstance().scheduleReload(0);
		} else if (!wasAlternativeMapActive && TextUtil.isAlternativeMapActive()) {
			LoadingManager.getInstance().scheduleReload(3000);
		}

		// Saved on every call, whether or not the map choice changed.
		settings.save();
	}
}
