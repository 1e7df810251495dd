/*
 * Builds the general settings screen from AppSettings: each checkbox is shown only when its
 * feature is available and starts from the stored value, then one shared listener writes every
 * toggle straight back into AppSettings and marks the screen dirty. Turning traffic improvement on
 * or hide-ads off while abroad mode is on goes through confirmAbroadModeOff, whose dialog either
 * reverts the checkbox or switches abroad mode off. Changes are persisted once, in onPause, and
 * only if something was toggled.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.Application;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.ClientCapabilities;

public class SettingsGeneralActivity extends BaseActivity {
	/**
	 * Set by the shared listener and by the dialog's OK button; onPause reads it to decide whether
	 * to call save.
	 */
	boolean settingsChanged;
	
	/**
	 * Taken once from the AppSettings singleton when the activity is constructed and used by every
	 * handler below.
	 */
	AppSettings settings = AppSettings.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		
		
		// The layout and all listeners are set up only when ensureInitialized returns true;
		// otherwise the activity is left without a content view.
		if (ensureInitialized()) {
			setContentView(R.layout.activity_settings_general);
			this.setTitle(this.getString(R.string.SETTINGS_GENERAL_SETTINGS));
			ClientCapabilities caps = AppSettings.getInstance().getCapabilities();
	
			LinearLayout layout = (LinearLayout)findViewById(R.id.settingsGeneralListView);
			
			// The backlight spinner gets its options here but is hidden further down, together
			// with its header and label.
			String[] items = this.getResources().getStringArray(R.array.backlight_options);
			ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, items);
			ad.setDropDownViewResource(R.layout.composite_standard_spinner_item);
			Spinner combo = (Spinner)layout.findViewById(R.id.settings_backlight);
			combo.setAdapter(ad);
			
			//hide unit and clock settings the client capabilities don't offer
	        
			if (caps.hasImperialUnits) {
				((CheckBox)layout.findViewById(R.id.settings_imperial_units)).setChecked(settings.isImperial());
			} else {
				((CheckBox)layout.findViewById(R.id.settings_imperial_units)).setVisibility(View.GONE);
			}
			
			if (caps.has12hClock) {
				((CheckBox)layout.findViewById(R.id.settings_12h_clock)).setChecked(settings.isTwelveHour());
			} else {
				((CheckBox)layout.findViewById(R.id.settings_12h_clock)).setVisibility(View.GONE);
			}
			
			if (!settings.hideAdsAvailable) {
				((CheckBox)layout.findViewById(R.id.settings_hide_ads)).setVisibility(View.GONE);
			} else {
				((CheckBox)layout.findViewById(R.id.settings_hide_ads)).setChecked(settings.isHideAds());
			}
			
			if (!Application.pushSupported) {
				((CheckBox)layout.findViewById(R.id.settings_push_notifications)).setVisibility(View.GONE);
				((TextView)layout.findViewById(R.id.settings_push_notifications_text)).setVisibility(View.GONE);
			} else {
				((CheckBox)layout.findViewById(R.id.settings_push_notifications)).setChecked(settings.isPushNotifications());
			}


			((CheckBox)layout.findViewById(R.id.settings_traffic_improvement)).setChecked(settings.isTrafficImprovement());
			((CheckBox)layout.findViewById(R.id.settings_traffic_improvement)).setEnabled(true);
			
			// When abroad mode is unavailable, its section header is hidden as well as the
			// checkbox and its label.
			if (!settings.abroadModeAvailable) {
				((LinearLayout)layout.findViewById(R.id.header1)).setVisibility(View.GONE);
				((CheckBox)layout.findViewById(R.id.settings_abroad_mode)).setVisibility(View.GONE);
				((TextView)layout.findViewById(R.id.settings_abroad_mode_text)).setVisibility(View.GONE);
			} else {
				((CheckBox)layout.findViewById(R.id.settings_abroad_mode)).setChecked(settings.isAbroadMode());
			}

			((LinearLayout)layout.findViewById(R.id.header2)).setVisibility(View.GONE);
			((Spinner)layout.findViewById(R.id.settings_backlight)).setVisibility(View.GONE);
			((TextView)layout.findViewById(R.id.settings_backlight_text)).setVisibility(View.GONE);
			

			// Every checkbox gets its stored value above, before this listener is attached below,
			// so filling the screen does not set settingsChanged; after that, any change that
			// flips a box, including a programmatic setChecked, runs through here.
			OnCheckedChangeListener cc = new OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					switch (buttonView.getId()) {
					case R.id.settings_12h_clock:
						settings.set12hClock(isChecked);
						break;
					case R.id.settings_imperial_units:
						settings.setImperialUnits(isChecked);
						break;
					case R.id.settings_hide_ads:
						settings.setHideAds(isChecked);
						// Only switching hide-ads off, or traffic improvement on, asks about
						// abroad mode; the opposite directions never open the dialog.
						if (!isChecked) {
							confirmAbroadModeOff(buttonView);
						}
						break;
					case R.id.settings_traffic_improvement:
						settings.setTrafficImprovement(isChecked);
						if (isChecked) {
							confirmAbroadModeOff(buttonView);
						}
						break;
					case R.id.settings_abroad_mode:
						// The hide-ads and traffic checkboxes are then re-read from settings, so
						// they show whatever applyAbroadMode left there; each setChecked that
						// flips a box re-enters this listener.
						SettingsGeneralActivity.applyAbroadMode(isChecked);
						//update hide ads checkbox
						if (settings.hideAdsAvailable) {
							((CheckBox)findViewById(R.id.settings_hide_ads)).setChecked(settings.isHideAds());
						}
						((CheckBox)findViewById(R.id.settings_traffic_improvement)).setChecked(settings.isTrafficImprovement());
						((CheckBox)findViewById(R.id.settings_traffic_improvement)).setEnabled(true);
						break;
					case R.id.settings_push_notifications:
						// The stored push flag is flipped rather than set from isChecked;
						// registration then follows the new checkbox state.
						settings.togglePushNotifications();
						if (!isChecked) {
							Application.unregisterPush(SettingsGeneralActivity.this);
						} else {
							Application.registerPush(SettingsGeneralActivity.this);
						}
						break;
					default:
						break;
					}

					settingsChanged = true;
				}
			};
			
			//listeners
			((CheckBox)layout.findViewById(R.id.settings_imperial_units)).setOnCheckedChangeListener(cc); 
			((CheckBox)layout.findViewById(R.id.settings_12h_clock)).setOnCheckedChangeListener(cc); 
			((CheckBox)layout.findViewById(R.id.settings_push_notifications)).setOnCheckedChangeListener(cc); 
			((CheckBox)layout.findViewById(R.id.settings_hide_ads)).setOnCheckedChangeListener(cc); 
			((CheckBox)layout.findViewById(R.id.settings_traffic_improvement)).setOnCheckedChangeListener(cc); 
			((CheckBox)layout.findViewById(R.id.settings_abroad_mode)).setOnCheckedChangeListener(cc);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (!initialized && !ensureInitialized()) {
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		if (settingsChanged) {
			settings.save();
		}
	}	
	
	/**
	 * Does nothing while abroad mode is off. Cancel reverts settingControl; OK keeps the user's choice.
	 */
	public final void confirmAbroadModeOff(final Object settingControl) {
		// Example: with abroad mode on, the user checks traffic improvement and presses Cancel;
		// the box flips back to unchecked, the listener runs with false and so opens no second
		// dialog.
		if (settings.isAbroadMode()) {
			createConfirmDialog(null, this.getString(R.string.GENERALSETTINGS_ABROAD_MODE_WILL_BE_TURNED_OFF), 
					R.string.BUTTON_CANCEL, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (settingControl instanceof CompoundButton) {
								((CompoundButton)settingControl).setChecked(!((CompoundButton)settingControl).isChecked());
							}
						}
					}, 
					R.string.BUTTON_OK,  new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The user's choice is captured first because unchecking the
							// abroad-mode box re-enters the listener, which resets the hide-ads
							// and traffic boxes from settings; the captured value is restored as
							// the last step. Abroad mode is already off by then, so these
							// re-entries open no further dialog.
							final boolean chosen = ((CompoundButton)settingControl).isChecked();
							settings.setAbroadMode(false);
							SettingsGeneralActivity.applyAbroadMode(false);
							((CheckBox)findViewById(R.id.settings_abroad_mode)).setChecked(false);
							// Set here as well because the abroad box may already be unchecked, in
							// which case setChecked fires no listener.
							settingsChanged = true;
							((CompoundButton)settingControl).setChecked(chosen);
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
}
