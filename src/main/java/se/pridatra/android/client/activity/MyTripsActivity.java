/*
 * Fetches all of the account's trip reports and lists each one as its name, from and to text, and
 * distance. A tap opens the report of that row by its id. Every load sets tripCount and replaces
 * both the trips array and the adapter's rows, so a row's position always indexes into trips.
 * Other screens reach the newest instance through the static listHandler. onDestroy clears that
 * handler only while it still belongs to this instance.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.map.TextUtil;
import se.pridatra.route.MapLayer;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * The user's trip reports from the server; a tap opens one in TripReportDetailActivity. While
 * the screen exists, listHandler's message 2 (a trip was deleted) loads the list again.
 */
public class MyTripsActivity extends BaseActivity implements RequestListener {
    /**
     * Holds the handler of the MyTripsActivity created last, so a reload message reaches that
     * screen.
     */
    public static Handler listHandler;
    /** How many trip reports the list last showed (the favourites' trips folder counts them). */
    static int tripCount;

    private ArrayAdapter<String> adapter;
    /**
     * Runs in step with the adapter: row i shows trips[i], and the click listener reads trips by
     * row position.
     */
    private MapLayer[] trips = new MapLayer[0];
    /**
     * Remembers the handler this instance installed, so onDestroy can tell whether a newer screen
     * has replaced it.
     */
    private Handler ownHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        setContentView(R.layout.activity_my_trips);
        setTitle(getString(R.string.MY_TRIPS));
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setEmptyView(findViewById(android.R.id.empty));
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(MyTripsActivity.this, TripReportDetailActivity.class);
                i.putExtra("TripId", trips[position].id);
                startActivity(i);
            }
        });
        // Made in onCreate on the UI thread, so the reload it starts runs there as well.
        listHandler = ownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 2) {
                    loadTrips();
                }
            }
        };
        loadTrips();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A newer MyTripsActivity may already have installed its own handler. Clearing listHandler
        // regardless would cut that one off.
        if (listHandler == ownHandler) {
            listHandler = null;
        }
    }

    private void loadTrips() {
        // Trip id -1: all the account's trip reports.
        showSpinnerAndCancel(null, getString(R.string.PROGRESSPOPUP_GETTING_DATA),
                BillingHelper.createTripReportRequest(this, -1));
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        dismissProgress();
        Object[] all = (Object[]) result;
        // A new array the size of the response: 3 reports fill trips[0] to trips[2] for rows 0 to
        // 2.
        trips = new MapLayer[all.length];
        tripCount = all.length;
        adapter.clear();
        for (int i = 0; i < all.length; i++) {
            trips[i] = (MapLayer) all[i];
            adapter.add(trips[i].name + "\n" + trips[i].getFromText() + " - " + trips[i].getToText() + ", "
                    + TextUtil.formatDistance(trips[i].distance, false));
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        handleServiceEvent(request, code, status, data);
    }
}
