/*
 * Builds the navigation settings screen from the shared AppSettings instance. It fills the
 * route-type and audio spinners and a column of checkboxes from stored values, hides rows this
 * screen does not offer, and disables or hides options whose features are unavailable. One
 * checkbox listener and two spinner listeners write each change straight into the settings object
 * and raise settingsChanged, which onPause reads to decide whether to save. Turning on traffic,
 * junction views or speech goes through handleTrafficCheck, which may first ask to leave abroad
 * mode. A route-type change may ask to recalculate the current route with the new type.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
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

import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.route.plan.Route;

public class SettingsNavigationActivity extends BaseActivity {
    LinearLayout settingsListView;
    /**
     * Current navigation state, read once in onCreate and used to test for a route or a running
     * calculation and to reach the route. It stays null when onCreate's initialized branch does
     * not run, which is why clearTrafficCache tests it.
     */
    NavigationState navigationService;
    AppSettings settings = AppSettings.getInstance();
    /**
     * Spinner position of the route type last accepted. It stays -1 if the stored routeMethod name
     * matched no entry in navigation_options. It moves only when a change is accepted, so a
     * declined recalculation can restore it.
     */
    int routeTypeIndex = -1;
    /**
     * Set by every listener and read by onPause. Nothing clears it, so once true, every later
     * pause saves again.
     */
    boolean settingsChanged = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);            
        
        // If initialization fails, no view is set up and no listener is attached, so
        // settingsChanged stays false and onPause saves nothing.
        if(ensureInitialized()){
            setContentView(R.layout.activity_settings_navigation);    
            setTitle(getString(R.string.SETTINGS_NAVIGATION_SETTINGS));

                    
            settingsListView = (LinearLayout) findViewById(R.id.settingsNavigationListView);
            
            navigationService = AppContext.getInstance().navigationState;

            String []routeTypeArray = getResources().getStringArray(R.array.navigation_options);
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, routeTypeArray);
            adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
            Spinner routeSpinner = (Spinner)settingsListView.findViewById(R.id.settings_routeType);
            routeSpinner.setAdapter(adapter);
            
            //find the spinner index of the stored route type
            int index = -1;
            // The match is by display text: the name Route gives the stored method must equal one
            // resource string exactly. Otherwise no selection is made and routeTypeIndex keeps -1.
            String title = Route.getRouteTypeName(settings.routeMethod);
            routeTypeArray = getResources().getStringArray(R.array.navigation_options);
            for(int i = 0; i < routeTypeArray.length; i++){
                if(routeTypeArray[i].equals(title)){
                    index = i;
                    routeSpinner.setSelection(index);
                    routeTypeIndex = index;
                    break;
                }
            }
           
            ((CheckBox)settingsListView.findViewById(R.id.settings_automatic_nightmode)).setChecked(settings.automaticNightMode);
            (findViewById(R.id.settings_automatic_nightmode)).setVisibility(View.GONE);
            
            ((CheckBox)settingsListView.findViewById(R.id.settings_save_trips)).setChecked(settings.saveTrips);
            ((TextView)settingsListView.findViewById(R.id.settings_manageTrips)).setText(R.string.NAVIGATIONSETTINGS_VIEW_AND_MANAGE_YOUR_TRIPS_UNDER_MORE);
            
            
            // Without traffic data the box is only disabled, not hidden, and its checked state is
            // not taken from the stored value.
            if(settings.trafficAvailable)
                ((CheckBox)settingsListView.findViewById(R.id.settings_traffic_along_routes)).setChecked(settings.isTrafficAlongRoutes());
            else
                ((CheckBox)settingsListView.findViewById(R.id.settings_traffic_along_routes)).setEnabled(false);
            
            
            // Speech needs both the availability flag and the capability. Otherwise the checkbox
            // and its label are taken out of the layout with GONE.
            if(settings.ttsAvailable && settings.getCapabilities().supportsTts){
                ((CheckBox)settingsListView.findViewById(R.id.settings_tts)).setChecked(settings.isTtsEnabled());
                ((TextView)settingsListView.findViewById(R.id.text_tts)).setVisibility(View.VISIBLE);
            }
            else{
                ((CheckBox)settingsListView.findViewById(R.id.settings_tts)).setVisibility(View.GONE);
                ((TextView)settingsListView.findViewById(R.id.text_tts)).setVisibility(View.GONE);
            }
            
            if(settings.junctionViewsAvailable)
                ((CheckBox)settingsListView.findViewById(R.id.settings_show_junction_views)).setChecked(settings.isShowJunctionViews());
            else
                ((CheckBox)settingsListView.findViewById(R.id.settings_show_junction_views)).setEnabled(false);

            ((CheckBox)settingsListView.findViewById(R.id.settings_show_3d_map)).setChecked(settings.show3dMap);
            settingsListView.findViewById(R.id.settings_show_3d_map).setVisibility(View.GONE);
           
            ((CheckBox)settingsListView.findViewById(R.id.settings_show_street_names)).setChecked(settings.showStreetNames);

            // 5200 means POIs are shown, 5100 that they are hidden
            ((CheckBox)settingsListView.findViewById(R.id.settings_show_pois)).setChecked(settings.poiLevel == 5200);
            
            ((CheckBox)settingsListView.findViewById(R.id.settings_show_current_speed)).setVisibility(View.GONE);
            
            String[] audioItems = getResources().getStringArray(R.array.navigation_sound_options);
            ArrayAdapter<String> audioAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, audioItems);
            audioAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
            Spinner audioSpinner = (Spinner)settingsListView.findViewById(R.id.settings_navigation_audio);
            audioSpinner.setAdapter(audioAdapter);
            // Position 1 of navigation_sound_options stands for muted and position 0 for sound on;
            // the audio listener below reads positions the same way.
            audioSpinner.setSelection(settings.muted ? 1 : 0); 
            
            // set up the checkbox listener
            CompoundButton.OnCheckedChangeListener checkBoxListener = new CompoundButton.OnCheckedChangeListener() {

                @Override
                public final void onCheckedChanged(CompoundButton checkbox, boolean checked) {
                    // The id picks which setting gets the new value. An id not listed here still
                    // sets settingsChanged.
                    switch(checkbox.getId()) {
                        case R.id.settings_show_street_names:
                            settings.showStreetNames = checked;
                            break;
                                             
                        case R.id.settings_show_3d_map:
                            settings.show3dMap = checked;
                            break;

                        case R.id.settings_show_pois:
                            settings.poiLevel = checked ? 5200 : 5100;
                            break;
                            
                        case R.id.settings_automatic_nightmode:
                            settings.automaticNightMode = checked;
                            break;
                            
                        case R.id.settings_traffic_along_routes:
                            settings.setTrafficAlongRoutes(checked);
                            // Only switching an option on goes through handleTrafficCheck.
                            // Switching it off just stores false, and that includes the unchecking
                            // done by that method's own Cancel paths, so no second dialog opens.
                            if(checked)
                                handleTrafficCheck(checkbox);
                            break;
                            
                        case R.id.settings_show_junction_views:
                            settings.setShowJunctionViews(checked);
                            if(checked)
                                handleTrafficCheck(checkbox);
                            break;
                        
                        case R.id.settings_save_trips:
                            settings.saveTrips = checked;
                            break;
                            
                        case R.id.settings_tts:
                            settings.setTtsEnabled(checked);
                            if(checked)
                                handleTrafficCheck(checkbox);
                            break;
                    }
                    
                    settingsChanged = true;
                }
            };
            
            // attach the listener to every checkbox in the list
            for (int i = 0; i < settingsListView.getChildCount(); i++) {
                View v = settingsListView.getChildAt(i);
                // Only direct children of the list that are CheckBoxes get the listener; a
                // checkbox nested inside another layout would not. The listener is attached after
                // all the setChecked calls above, so filling in stored values does not mark the
                // settings as changed.
                if (v instanceof CheckBox) {
                    ((CheckBox) v).setOnCheckedChangeListener(checkBoxListener);
                }
            }
            
            AdapterView.OnItemSelectedListener routeOnListItemListener = new AdapterView.OnItemSelectedListener(){

                @Override
                public final void onItemSelected(AdapterView<?> parent,
                        View view, int position, long id) {
                    Spinner s = (Spinner)settingsListView.findViewById(R.id.settings_routeType);
                    String routeTypeName = (String)s.getSelectedItem();
                    
                    // The names for route types -1 through 9 are compared with the selected text,
                    // and the first match wins. routeType stays 0 when nothing matches. For
                    // example, if the chosen text equals getRouteTypeName(2), rType becomes 2.
                    int routeType = 0;
                    for(int i = -1; i < 10; i++)
                        if(Route.getRouteTypeName(i).equals(routeTypeName)){
                            routeType = i;
                            break;
                        }
                    
                    final int rType = routeType, selIndex = position;
                    
                    // Asks before switching only when another entry is chosen, a route exists, the stored
                    // type is not -1 and no recalculation is running. Otherwise the new type is
                    // stored at once.
                    if(selIndex != routeTypeIndex && navigationService.hasRoute() && settings.routeMethod != -1 && !navigationService.isLoading()){
                        createConfirmDialog(getString(R.string.INFO_ROUTE_MODE_CHANGED_RECALCULATE), getString(R.string.INFO_ROUTE_MODE_CHANGED_RECALCULATE), R.string.BUTTON_NO, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Declining puts the spinner back on routeTypeIndex. If the
                                // spinner reports that selection, its position equals
                                // routeTypeIndex, so the else branch runs and stores the old type
                                // again without a dialog.
                                Spinner listview = (Spinner)settingsListView.findViewById(R.id.settings_routeType);
                                listview.setSelection(routeTypeIndex);
                            }
                            
                        }, R.string.BUTTON_YES, new DialogInterface.OnClickListener(){
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                
                                // The route is tested again at the moment Yes is pressed, not only
                                // when the dialog was opened.
                                if(navigationService.hasRoute()){
                                    Route oldRoute = navigationService.getRoute();
                                    // The new calculation keeps the old route's destination,
                                    // waypoints, flags and options and swaps in only the new type;
                                    // the remaining arguments are fixed values.
                                    navigationService.calculateRoute(null, oldRoute.getDestination(), rType, true, oldRoute.waypoints, oldRoute.routeFlags, oldRoute.routeOptions, 0, false);
                                }
                                
                                // The setting and routeTypeIndex change only after Yes. Until
                                // then, both still point at the previously accepted entry.
                                settings.routeMethod = rType;
                                routeTypeIndex = selIndex;
                                
                                settingsChanged = true;
                            }
                        }).show();
                    }
                    else{
                        settings.routeMethod = rType;
                        routeTypeIndex = selIndex;
                        
                        settingsChanged = true;
                    }
                }

                @Override
                public final void onNothingSelected(AdapterView<?> arg0) {   }
                
            };
            
            ((Spinner)settingsListView.findViewById(R.id.settings_routeType)).setOnItemSelectedListener(routeOnListItemListener);
            
            AdapterView.OnItemSelectedListener audioOnListItemListener = new AdapterView.OnItemSelectedListener(){

                @Override
                public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    settings.muted = position == 1;
                    
                    settingsChanged = true;
                    
                    // Choosing sound again shows the speech box only when speech is supported.
                    // Muting hides the box and unchecks it, and that uncheck passes through the
                    // shared checkbox listener when it is attached, so speech is also stored as
                    // off.
                    if(position == 0 && settings.ttsAvailable && settings.getCapabilities().supportsTts)
                        ((CheckBox)settingsListView.findViewById(R.id.settings_tts)).setVisibility(View.VISIBLE);
                    else if(position == 1){
                        ((CheckBox)settingsListView.findViewById(R.id.settings_tts)).setVisibility(View.GONE);
                        ((CheckBox)settingsListView.findViewById(R.id.settings_tts)).setChecked(false);
                    }
                }

                @Override
                public final void onNothingSelected(AdapterView<?> arg0) {   }
                
            };
            
            ((Spinner)settingsListView.findViewById(R.id.settings_navigation_audio)).setOnItemSelectedListener(audioOnListItemListener);
            
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        if(!initialized && !ensureInitialized()){
                               
        }
    }

    
    @Override
    protected void onPause() {
        super.onPause();
        
        // The save runs on every pause while a change is pending, so edits are kept however the
        // screen is left.
        if(settingsChanged)
            settings.save();
    }

    /**
     * Zeroes lastUpdateTime on the current route's disruptions. It does nothing when
     * navigationService was never set, when there is no route, or when the route has no
     * disruptions.
     */
    protected final void clearTrafficCache(){
        if( navigationService == null)
            return;
        
        Route route = navigationService.getRoute();
        
        if(route == null || route.getDisruptions() == null)
            return;
        
        route.getDisruptions().lastUpdateTime = 0;
    }
    
    /**
     * Called after traffic, junction views or speech has already been stored as on. In abroad mode
     * it asks first. Cancel, or dismissing the dialog, unchecks the box, and the listener then
     * stores the option as off. OK turns abroad mode off, refreshes the three feature boxes from
     * settings and leaves the box checked. Outside abroad mode, only the traffic box has an extra
     * step: clearing the disruption timestamp.
     */
    public final void handleTrafficCheck(final CompoundButton checkbox){
     if(settings.isAbroadMode()){
         
         createCancellableDialog(null, getString(R.string.GENERALSETTINGS_ABROAD_MODE_WILL_BE_TURNED_OFF), R.string.BUTTON_CANCEL, new DialogInterface.OnClickListener(){
                     @Override
                     public final void onClick(DialogInterface dialog, int which){
                      checkbox.setChecked(false);
                     }
                 }, R.string.BUTTON_OK, 
                 new DialogInterface.OnClickListener(){
                     @Override
                     public final void onClick(DialogInterface dialog, int which){
                      settings.setAbroadMode(false);
                      applyAbroadMode(false);
                     
                      settingsChanged = true;
                      
                      // After abroad mode goes off, each feature box is refreshed from settings,
                      // using the same availability test that was used when the screen was built.
                      if(settings.trafficAvailable)
                          ((CheckBox)settingsListView.findViewById(R.id.settings_traffic_along_routes)).setChecked(settings.isTrafficAlongRoutes());
                      
                      if(settings.junctionViewsAvailable)
                          ((CheckBox)settingsListView.findViewById(R.id.settings_show_junction_views)).setChecked(settings.isShowJunctionViews());
                      
                      if(settings.ttsAvailable && settings.getCapabilities().supportsTts)
                          ((CheckBox)settingsListView.findViewById(R.id.settings_tts)).setChecked(settings.isTtsEnabled());
                      
                      // Set last, so the box that opened the dialog ends up checked whatever the
                      // refresh above put in it.
                      checkbox.setChecked(true);
                      
                      // The disruption timestamp is cleared only for the traffic box, and only
                      // once abroad mode is off.
                      if(checkbox.getId() == R.id.settings_traffic_along_routes)
                          clearTrafficCache();
                     }
                 }, 
                 new DialogInterface.OnCancelListener(){
                     @Override
                     public final void onCancel(DialogInterface dialog){
                      checkbox.setChecked(false);
                     }
                 }).show();
     }
     else if(checkbox.getId() == R.id.settings_traffic_along_routes && checkbox.isChecked())
         clearTrafficCache();
 }
}
