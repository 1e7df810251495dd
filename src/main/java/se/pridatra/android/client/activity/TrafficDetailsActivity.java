/*
 * Looks the disruption up among the current route's disruptions by the "Id" extra, and otherwise
 * reads a serialized Disruption from the "Disruption" extra; with neither, the activity finishes
 * without a layout. It then fills in the icon, title and description. The delay line is shown only
 * when delay finds a positive segment delay for "delayIndex", and a map showing the disruption is
 * added only when the disruption has a position. The map controller made here is cleared in
 * onPause.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.MapController;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.Disruption;
import se.pridatra.sound.route.traffic.DisruptionList;
import se.pridatra.sound.route.traffic.RouteDisruption;

/**
 * One traffic disruption of the current route (extra "Id") or of the map's area (extra
 * "Disruption"): its kind as an icon, title, text, the delay it causes (extra "delayIndex", slow
 * traffic) and where it is on the map.
 */
public class TrafficDetailsActivity extends BaseActivity {
    private MapController mapHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        Route route = AppContext.getInstance().navigationState.getRoute();
        // With no route the route is not searched. find returns null for a null list or for an id
        // no disruption has, including the default -1.
        Disruption disruption = route == null ? null : find(route.getDisruptions(), getIntent().getIntExtra("Id", -1));
        try {
            if (disruption == null) {
                // one of the map's area traffic, which comes with the intent
                disruption = (Disruption) IntentReceivers.getSerialized(getIntent(), "Disruption", Disruption.class);
            }
        } catch (IOException e) {
            // finished below
        }
        if (disruption == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_traffic_details);
        setTitle(R.string.TRAFFIC_TRAFFIC_INFO);
        ((ImageView) findViewById(R.id.traffic_details_icon)).setImageResource(ActivityUtils.getIconResource(disruption));
        ((TextView) findViewById(R.id.traffic_details_title)).setText(disruption.getTitle());
        ((TextView) findViewById(R.id.traffic_details_text)).setText(disruption.getDescription());
        // The delay comes from the route even when the disruption came from the intent; with no
        // route it is 0.
        int delay = delay(route, getIntent().getIntExtra("delayIndex", -1));
        TextView delayText = (TextView) findViewById(R.id.traffic_details_delay);
        delayText.setText(TextUtil.formatMessage(1073, TextUtil.formatElapsed(delay)));
        // The text is built before the visibility is chosen, so at 0 seconds it is set but hidden.
        delayText.setVisibility(delay > 0 ? View.VISIBLE : View.GONE);
        if (disruption.getPosition() != null) {
            mapHelper = MapController.create(this, (ViewGroup) findViewById(R.id.traffic_details_map), false);
            mapHelper.getMapView().showDisruption(disruption);
        }
    }

    private static Disruption find(DisruptionList list, int id) {
        for (int i = 0; list != null && i < list.size(); i++) {
            if (list.get(i).disruptionId == id) {
                return list.get(i);
            }
        }
        return null;
    }

    /** Seconds of delay on the route segment of the slow traffic with this id, 0 without one. */
    private static int delay(Route route, int id) {
        DisruptionList list = route == null ? null : route.getDisruptions();
        if (id < 0 || list == null || list.routeDisruptions == null) {
            return 0;
        }
        for (RouteDisruption r : list.routeDisruptions) {
            // The bound check skips an entry whose segment index is past the route; for example,
            // index 5 with 5 segments is passed over and the search goes on.
            if (r.disruption != null && r.disruption.disruptionId == id && r.segmentIndex < route.segments.length) {
                return route.segments[r.segmentIndex].delay;
            }
        }
        return 0;
    }

    @Override
    protected void onPause() {
        // mapHelper is set only when the disruption had a position, so here it may be null.
        if (mapHelper != null) {
            mapHelper.clear();
        }
        super.onPause();
    }
}
