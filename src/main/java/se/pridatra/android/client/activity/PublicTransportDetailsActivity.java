/*
 * Shows the stops of a public transport route passed in an intent. putRouteInIntent serializes the
 * route into the intent, and onCreate reads it back and closes the screen when no route is read. A
 * disabled header shows the time span, date and end points taken from the first and last leg, and
 * TripDetailsAdapter lists the stops below it. Tapping a stop of type 1 starts a detour route to
 * it. The return-trip menu option opens the search screen with start and end swapped.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.logging.CalendarDate;
import se.pridatra.sound.logging.Logger.DebugLog;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.route.Address;
import se.pridatra.route.Destination;
import se.pridatra.route.Route2;
import se.pridatra.route.RouteStop;

public class PublicTransportDetailsActivity extends BaseActivity {
    TripDetailsAdapter adapter;
    private Route2 route;
    
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		if ( !ensureInitialized() )
			return;
		
        // Setup layout
		setContentView(R.layout.activity_publictransport_details);
		setTitle(getString(R.string.PUBLIC_TRANSPORT_TRIP_DETAILS));
		
		// Extract and store route
		route = getRouteFromIntent();
		if ( route == null ) {
			finish();
			return;
		}

        // Setup list header from the route
		ListView list = (ListView) findViewById(android.R.id.list);
		LayoutInflater inflater = getLayoutInflater();
        View header = inflater.inflate(R.layout.publictransport_details_list_header, list, false);
        final Route2 route = this.route;
        // An intent without a readable route closed the screen above, so its first and last legs
        // are read here without a null check.
        final CalendarDate departureTime = route.getFirstLeg().departureTime;
        final CalendarDate arrivalTime = route.getLastLeg().arrivalTime;
        TextView time = (TextView) header.findViewById(R.id.publictransport_details_list_header_time);
        // The label is the formatted first departure, a dash, then the formatted last arrival.
        String timeLabel = TextUtil.formatTime(departureTime) + " - " + TextUtil.formatTime(arrivalTime);
        time.setText(timeLabel); // Show departure and arrival time
        TextView day = (TextView) header.findViewById(R.id.publictransport_details_list_header_date);
        day.setText(TextUtil.formatDateLabel(departureTime)); // Show route date
        TextView from = (TextView) header.findViewById(R.id.publictransport_details_list_header_from);
        from.setText(route.getFirstLeg().fromName); // Show departure place
        TextView to = (TextView) header.findViewById(R.id.publictransport_details_list_header_to);
        to.setText(route.getLastLeg().toName); // Show arrival place
        // The disabled header cannot be picked, but it still takes a position in the list, which
        // the click handler below corrects for.
        header.setEnabled(false);
        list.addHeaderView(header);

        // Setup list
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView< ? > parent, View view, int ix, long id) {
				// Click positions count the header, so the header count is subtracted: with one
				// header, tapping the header gives -1 and is ignored, and the first stop gives 0.
				int position = ix - ((ListView) parent).getHeaderViewsCount();
				if (position >= 0) {
					RouteStop stop = (RouteStop) adapter.getItem(position);
					// Only stops of type 1 react; they are wrapped as a type 6 destination built
					// from the stop's name and position with an empty Address.
					if ( stop.type == 1) {
						// Show in map
				    	Destination destination = new Destination((byte) 6, stop.toName, new Address(), stop.toPosition);
				    	Vector< Destination> destinations = new Vector<Destination>();
				    	destinations.add(destination);
						// The route request uses this single destination and is started by
						// DetourController from this activity.
						BillingHelper request = AppContext.getInstance().navigationState.createRouteRequest(null, destinations, 7, false, null, false, true, 0, false);
						DetourController.getInstance().start( PublicTransportDetailsActivity.this, request);
					}
				}
			}
		});
        // The listener reads the adapter only when a tap happens, and by then this assignment has
        // run.
        adapter = new TripDetailsAdapter(this, route);
        list.setAdapter(adapter);
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ( blocked || !ensureInitialized() )
			return;
	}
	
	// Intent management - Store route in intent
	public static void putRouteInIntent(Intent intent, final Route2 route) {
		// Behaviour mode 2 is set on the intent before the route is stored; a serialization error
		// is only logged.
		BaseActivity.setActivityBehaviour(intent, 2);
		try {
			IntentReceivers.putSerialized(intent, "se.pridatra.android.client.data", route);
		} catch ( IOException ex ) {
			DebugLog.error( "Failed to store PublicTransportRoute in intent", ex );
		}
	}

	// Intent management - Recover route from intent
	private Route2 getRouteFromIntent() {
		Intent intent = this.getIntent();
		Route2 route = null;

		try {
			// Reads under the same key that putRouteInIntent writes; an IOException is logged, and
			// null is returned.
			route = ( Route2 ) IntentReceivers.getSerialized( intent, "se.pridatra.android.client.data", Route2.class);
		} catch ( IOException ex ) {
			DebugLog.error( "Failed to read PublicTransportRoute from intent", ex );
		}
		
		return route;
	}
	
	// Initialize return trip menu option
	@Override
	public boolean onCreateOptionsMenu( Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate( R.menu.public_transport_details, menu);
	    return super.onCreateOptionsMenu( menu);
	}
	
	// Handle return trip menu option selection
	@Override
	public boolean onOptionsItemSelected( MenuItem item) {
	    switch ( item.getItemId()) {
	        case R.id.returnTrip:
	        	// Plan a public transport route
	    		Intent intent = new Intent( this, PublicTransportFindActivity.class);
	    		
	    		// Set departure, destination and departure time relative current route
		    	Destination orig = new Destination((byte) 6, route.getEnd().toName, new Address(), route.getEnd().toPosition);
		    	Destination dest = new Destination((byte) 6, route.getStart().fromName, new Address(), route.getStart().fromPosition);
		    	CalendarDate departureTime = route.getEnd().arrivalTime;
		    	// The objects go into the registry, and the intent carries only their keys.
		    	intent.putExtra( "fromDestinationId", ObjectRegistry.register(orig));
		    	intent.putExtra( "toDestinationId", ObjectRegistry.register(dest));
		    	intent.putExtra( "deptTimeId", ObjectRegistry.register(departureTime));
		    	intent.putExtra("isReturnTrip", true);
		    	// The search screen is started for a result with request code 0.
		    	startActivityForResult(intent, 0);
		    	
	            break;
	        default:
	            break;
	    }
	    
	    // Every item, return trip included, is passed on to the base class as well.
	    return super.onOptionsItemSelected( item);
	}
	
}
