/*
 * Shows a speed alert mode spinner, a margin spinner and a camera warning checkbox, filled from
 * the shared AppSettings instance. It hides the alert group or the camera group when settings mark
 * that feature unavailable. The margin list is built at run time from kmhAlertValues or
 * mphAlertValues, depending on the unit setting. Each listener writes its value straight into
 * settings and sets settingsChanged. Choosing alert mode 0 hides the margin row. Setup runs only
 * when ensureInitialized succeeds.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.sound.AppSettings;

/**
 * Screen for the speed alert mode, its margin above the limit and speed camera warnings. Changes
 * are saved when the screen is left.
 */
public class SettingsSpeedAlertsActivity extends BaseActivity {
    AppSettings settings = AppSettings.getInstance();
    /**
     * Set by all three listeners and read only by onPause; it is never reset after a save.
     */
    boolean settingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
              
        if(ensureInitialized()){
            setContentView(R.layout.activity_settings_speedalerts);    
            setTitle(getString(R.string.SETTINGS_SPEED_ALERTS));
            
            LinearLayout settingsListView = (LinearLayout) findViewById(R.id.settingsSpeedAlertsListView);
            
            String[] alertValues = getResources().getStringArray(R.array.speedalert_options);
            ArrayAdapter<String> alertAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, alertValues);
            alertAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
            Spinner alertSpinner = (Spinner)settingsListView.findViewById(R.id.settings_speed_alerts);
            alertSpinner.setAdapter(alertAdapter);
            
            ((Spinner)settingsListView.findViewById(R.id.settings_speed_alerts)).setSelection(settings.speedAlertMode);
            
            if(!settings.speedCamerasAvailable){
                ((LinearLayout)settingsListView.findViewById(R.id.header2)).setVisibility(View.GONE);
                ((CheckBox)settingsListView.findViewById(R.id.settings_speed_camera_warnings)).setVisibility(View.GONE);
                ((TextView)settingsListView.findViewById(R.id.speed_camera_info_text)).setVisibility(View.GONE);
            }
            else
                ((CheckBox)settingsListView.findViewById(R.id.settings_speed_camera_warnings)).setChecked(settings.isSpeedCameraWarnings());
            
            if(!settings.speedAlertsAvailable){
                ((LinearLayout)settingsListView.findViewById(R.id.header1)).setVisibility(View.GONE);
                ((TextView)settingsListView.findViewById(R.id.alerts_with_text)).setVisibility(View.GONE);
                ((Spinner)settingsListView.findViewById(R.id.settings_speed_alerts)).setVisibility(View.GONE);
                ((TextView)settingsListView.findViewById(R.id.alerts_at_text)).setVisibility(View.GONE);
                ((Spinner)settingsListView.findViewById(R.id.settings_speed_values)).setVisibility(View.GONE);
            }
            else{
                // Entry 0 is the at-limit text, and each entry k from 1 up shows values[k-1], so
                // the list has seven entries for either unit. For example, margin index 2 shows "+
                // 10 " with the km/h unit in metric, or "+ 6 " with mph in imperial. The stored
                // index is kept when the unit changes, not the speed.
                ArrayAdapter<String> valueAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item);
                valueAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
                valueAdapter.add(getString(R.string.GENERALSETTINGS_AT_SPEEDLIMIT));
                
                int values[];
                String unit;
                // The unit is read once, when the screen is built; a later unit change shows up
                // only the next time this screen is created.
                if(settings.isImperial()){
                    values = mphAlertValues;
                    unit = getString(R.string.UNIT_MPH);
                }
                else{
                    values = kmhAlertValues;
                    unit = getString(R.string.UNIT_KMH);
                }
                
                for(int i : values)
                    valueAdapter.add("+ "+i+" "+unit);
                
                ((Spinner)settingsListView.findViewById(R.id.settings_speed_values)).setAdapter(valueAdapter);
                
                ((Spinner)settingsListView.findViewById(R.id.settings_speed_values)).setSelection(settings.speedAlertMarginIndex);
            }
         
            
            CompoundButton.OnCheckedChangeListener speedCameraListener = new CompoundButton.OnCheckedChangeListener(){

                @Override
                public final void onCheckedChanged(CompoundButton checkbox, boolean checked) {
                    settings.setSpeedCameraWarnings(checked);
                    
                    settingsChanged = true;
                }
            };
           ((CheckBox)settingsListView.findViewById(R.id.settings_speed_camera_warnings)).setOnCheckedChangeListener(speedCameraListener);
                       
           AdapterView.OnItemSelectedListener alertOnListItemListener = new AdapterView.OnItemSelectedListener(){

               @Override
               public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // Position 0 of speedalert_options hides the margin label and spinner, and any
                   // other position shows them. These views are looked up through the activity,
                   // not through the list.
                   settings.speedAlertMode = position;
                   
                   settingsChanged = true;
                   
                   if(position == 0){
                       ((TextView)findViewById(R.id.alerts_at_text)).setVisibility(View.GONE);
                       ((Spinner)findViewById(R.id.settings_speed_values)).setVisibility(View.GONE);
                   }
                   else{
                       ((TextView)findViewById(R.id.alerts_at_text)).setVisibility(View.VISIBLE);
                       ((Spinner)findViewById(R.id.settings_speed_values)).setVisibility(View.VISIBLE);
                   }
               }

               @Override
               public final void onNothingSelected(AdapterView<?> arg0) {   }
               
           };

           ((Spinner)settingsListView.findViewById(R.id.settings_speed_alerts)).setOnItemSelectedListener(alertOnListItemListener);
           
           
           AdapterView.OnItemSelectedListener speedOnListItemListener = new AdapterView.OnItemSelectedListener(){

               @Override
               public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                   // The spinner position is stored as is: 0 means alerts at the limit, and k
                   // means values[k-1] above it in the current unit.
                   settings.speedAlertMarginIndex = position;
                   
                   settingsChanged = true;
               }

               @Override
               public final void onNothingSelected(AdapterView<?> arg0) {   }
               
           };

           ((Spinner)settingsListView.findViewById(R.id.settings_speed_values)).setOnItemSelectedListener(speedOnListItemListener);
		}
    }

    @Override
    protected void onResume() {
        super.onResume();
     
        if(!initialized && !ensureInitialized()){
            
        }
    };
    
    @Override
    protected void onPause() {
        super.onPause();
        
        // Saved when the screen is left, whichever way, and something changed.
        if(settingsChanged)
            settings.save();
    }
    
    // speed alert margins above the limit
    public static int kmhAlertValues[] = {5, 10, 15, 20, 25, 30};
    /**
     * Must stay the same length as kmhAlertValues, since one stored margin index serves both
     * units.
     */
    public static int mphAlertValues[] = {3, 6, 9, 12, 15, 18};
}
