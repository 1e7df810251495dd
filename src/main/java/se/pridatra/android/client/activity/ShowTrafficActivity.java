/*
 * Lists the traffic disruptions of the active route, filtered by the navigation state's minimum
 * severity, and can switch the same screen to a map of them. onCreate builds the list view with
 * its footers. buildTrafficList then fills the shared CompositeAdapter, dismisses the loading
 * dialog and returns a count label for the title. A ViewSwitcher flips between list and map, and
 * onClickMap and onClickList keep showingMap, the map helper and the bottom-bar shadow in step.
 * Across a configuration change the map centre is retained, onCreate reopens the map when a centre
 * was retained, and onResume restores that centre.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.ArrayList;
import java.util.Collections;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.map.TextUtil;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.MapController;
import se.pridatra.android.client.widget.BottomBar;
import se.pridatra.android.client.widget.TrafficFlowItem;
import se.pridatra.route.GeoPoint;
import se.pridatra.sound.route.traffic.Disruption;
import se.pridatra.sound.route.traffic.DisruptionList;
import se.pridatra.sound.route.traffic.RouteDisruption;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.NavigationState;

/**
 *
 * Show all traffic disruptions for the current route
 *
 */

public class ShowTrafficActivity extends BaseActivity {

    /**
     * True when the mapview is running
     */
    private boolean showingMap = false;

    /**
     * Holds the list as its first view and the map as the next; showNext and showPrevious flip
     * between them, so showingMap must always match the view on screen.
     */
    private ViewSwitcher viewSwitcher;

    private CompositeAdapter adapter;

    /**
     * Created on the first switch to the map and reused afterwards; stays null if the map was
     * never shown.
     */
    private MapController mapHelper;

    /**
     * Non-null only while the loading spinner is up; buildTrafficList dismisses it and sets it
     * back to null.
     */
    private ProgressDialog progressDialog;


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When initialization fails nothing is built and every field keeps its default value.
        if(ensureInitialized()) {
            NavigationState navigationState = AppContext.getInstance().navigationState;

            if(navigationState == null || navigationState.getRoute() == null) {
                // No active route, nothing to show
                finish();
                return;
            } else {
                // Show latest updated time
                int time = navigationState.getTrafficAge();

                String title;

                // The header text depends on the age of the traffic information
                if(time < 60) {
                    title = TextUtil.getText(848);
                } else {
                    title = TextUtil.formatMessage(846, TextUtil.formatElapsed(time));
                }

                setContentView(R.layout.activity_show_traffic);
                setTitle(R.string.TRAFFIC_TRAFFIC_INFO);

                TextView t = (TextView) findViewById(R.id.header);
                t.setText(title);

                // Hide the extra info text
                findViewById(R.id.text1).setVisibility(View.GONE);

                findViewById(R.id.lower_drop_shadow).setVisibility(View.VISIBLE);

                viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher1);

                adapter = new CompositeAdapter(this,
                        R.layout.composite_list_item_traffic_disruption);

                View view = View.inflate(this, R.layout.composite_traffic_disruptions_list, null);
                ListView listView = (ListView) view;

                TextView updateTime = (TextView) View.inflate(this, R.layout.shop_product_footer_text, null);

                int elapsedTime;
                try {
                    // Minutes since the route's disruption list was stamped, truncated by integer
                    // division: a timestamp 150000 ms old gives 150000/1000/60 = 2. Any exception,
                    // such as a missing disruption list, falls back to 0 below.
                    elapsedTime = (int) ((System.currentTimeMillis() - navigationState.getRoute().getDisruptions().getTimestamp()) / 1000 / 60);
                } catch (final Exception e) {
                    Log.w(ShowTrafficActivity.class.getSimpleName(), "Failed to get last updated time", e);

                    // Could not get time correctly. Fall back on zero minutes.
                    elapsedTime = 0;
                }

                updateTime.setText(TextUtil.formatMessage(865, Integer.toString(elapsedTime)));
                updateTime.setGravity(Gravity.CENTER);
                updateTime.setPadding(10, 10, 10, 10);


                // A zero-line footer added as selectable before the update-time footer, which is
                // added as not selectable so clicking it has no effect.
                TextView empty = new TextView(getApplicationContext());
                empty.setLines(0);

                listView.addFooterView(empty, null, true);
                listView.addFooterView(updateTime, null, false);
                listView.setAdapter(this.adapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    // Opens the details screen for the clicked item with its disruption id and a
                    // fromRoute flag; for flow-type disruptions the same id is also passed as
                    // delayIndex.
                    public final void onItemClick(AdapterView parent, View view, int position, long id) {
                        Intent intent = IntentReceivers.startActivityWithReceivers(ShowTrafficActivity.this, TrafficDetailsActivity.class);
                        final TrafficFlowItem disruptionItem = (TrafficFlowItem) parent.getItemAtPosition(position);
                        intent.putExtra("Id", disruptionItem.getFlow().disruptionId);
                        intent.putExtra("fromRoute", true);
                        if (disruptionItem.getFlow().type == Disruption.TYPE_FLOW) {
                            intent.putExtra("delayIndex", disruptionItem.getFlow().disruptionId);
                        }
                        startActivityForResult(intent, 0);
                    }
                });

                ((ViewGroup)findViewById(R.id.more_content)).addView(listView);
            }

            // The spinner is cancelable and cancelling it closes the activity; buildTrafficList
            // dismisses it again during this same call.
            progressDialog = showSpinnerDialog(ShowTrafficActivity.this, null, getString(R.string.GENERAL_LOADING), false, true,
                    new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialogInterface) {
                            finish();
                        }
                    });

            // Reached only with an active route, since onCreate returns earlier otherwise; without
            // a route both arguments to buildTrafficList would be null.
            DisruptionList dl = null;
            if(AppContext.getInstance().navigationState.getRoute() != null)
                dl  = AppContext.getInstance().navigationState.getRoute().getDisruptions();

            // A null result means no disruption passed the filters, so the title set from the
            // string resource is kept.
            String title = buildTrafficList(dl, dl != null ? dl.routeDisruptions : null);

            if (title != null) {
                setTitle(title);
            }

            // A retained map centre means the map was showing before a configuration change, so
            // the map is reopened here and onResume restores the centre.
            if (getLastNonConfigurationInstance() != null) {
                onClickMap(null);
            }
        }
    }

    /**
     * Switches from map back to list and clears the map; does nothing if the list is already
     * showing.
     */
    public void onClickList(View v) {
        if (showingMap) {
            viewSwitcher.showPrevious();
            if (mapHelper != null)
            	mapHelper.clear();
            findViewById(R.id.bottombarshadow).setVisibility(View.VISIBLE);
            showingMap = false;
        }
    }

    /**
     * Creates the map helper on first use, draws the route's disruptions and switches to the map;
     * it is called with a null view when restoring. It reads the route without a null check, so an
     * active route is required.
     */
    public void onClickMap(View v) {
        if (!showingMap) {
            if (mapHelper == null) {
                mapHelper = MapController.create(this, viewSwitcher, false);
            }
            mapHelper.showTrack(AppContext.getInstance().navigationState.getRoute().getDisruptions());

            viewSwitcher.showNext();
            findViewById(R.id.bottombarshadow).setVisibility(View.GONE);
            showingMap = true;
        }
    }

    @Override
	public Object onRetainNonConfigurationInstance() {
		// The map centre survives a configuration change. It is null unless the map is showing.
		return showingMap ? mapHelper.getMapView().getCenter() : null;
	}

    @Override
    protected void onResume() {
    	super.onResume();
    	
    	if(!blocked) {
	    	// While the map is showing, it is hidden through the helper and then, if a centre was
	    	// retained, re-centred and refreshed.
	    	if(ensureInitialized()) {
		        if (showingMap) {
		            mapHelper.hideMap();
		            GeoPoint p = (GeoPoint) getLastNonConfigurationInstance();
		            if (p != null) {
		            	mapHelper.getMapView().setCenter(p);
		            	mapHelper.getMapView().refresh();
		            }
		        }
	    	}
    	}
    }
    
    @Override
    protected void onPause() {
    	// Clears the map before pausing when it is showing; the list needs no cleanup.
    	if (showingMap)
    		mapHelper.clear();
    	super.onPause();
    }

    /**
     * Collects the disruptions to show, fills the adapter or shows the empty state, and dismisses
     * the spinner. Returns a title holding the count, or null when nothing qualifies.
     */
    private String buildTrafficList(DisruptionList disruptions, RouteDisruption[] routeDisruptions) {

        ArrayList<TrafficFlowItem> list = new ArrayList<TrafficFlowItem>();
        
        NavigationState nav = AppContext.getInstance().navigationState;
        Route route = nav.getRoute();
        float minSeverity = nav.getMinSeverity();
        Disruption disruption;
        int count = 0;

        // First add the disruptions above the minimum severity

        if(disruptions != null) {
            // The severity test is strict: with minSeverity 2, a severity of 2 is dropped and 3 is
            // kept.
            for(int i = 0; i < disruptions.size(); i++) {
                disruption = disruptions.get(i);
                // Only display items with severity > minimum severity
                if(disruption.severity > minSeverity) {
                    list.add(new TrafficFlowItem(disruption));
                    count++;
                }
            }
        }

        // Add delays to the list

        if(routeDisruptions != null) {
            for (RouteDisruption routeDisruption : routeDisruptions) {
                // A route disruption is kept only when its count exceeds one and the delay of the
                // segment it indexes exceeds minSeverity; segmentIndex must lie within
                // route.segments. Each kept entry becomes a Disruption so both sources sort
                // together.
                if(routeDisruption.count > 1) {
                    if(route.segments[routeDisruption.segmentIndex].delay > minSeverity) {
                        count++;
                        disruption = routeDisruption.toDisruption(route, true);
                        list.add(new TrafficFlowItem(disruption));
                    }
                }
            }
        }

        String label = null;

        // count always equals list.size(), because it is incremented on every add.
        if(count ==0) {

            // Show a message that no messages exists.
            LinearLayout layout = (LinearLayout) findViewById(R.id.show_traffic_layout);

            // Inflated against the layout so its layout params apply, but not attached until the
            // explicit addView below.
            TextView textView = (TextView) getLayoutInflater().inflate(R.layout.composite_list_empty_text, layout, false);

            textView.setText(R.string.TRAFFIC_THERE_ARE_NO_TRAFFIC_MESSAGES_ALONG_THE_ROUTE);
            layout.addView(textView);

            BottomBar bottomBar = (BottomBar) findViewById(R.id.bottom_bar);
            bottomBar.setVisibility(View.GONE);

        } else {

            // Uses TrafficFlowItem's natural ordering across items from both sources.
            Collections.sort(list);

            adapter.addAll(list);

            label = TextUtil.formatMessage(833, Integer.toString(count));
        }

        // Called in both branches so the list view refreshes even when nothing was added.
        adapter.notifyDataSetChanged();

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

         return label;
    }

}
