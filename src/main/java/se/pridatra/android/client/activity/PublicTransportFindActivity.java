/*
 * Collects a start, a destination and a departure time, sends them as a public transport request,
 * and lists the trips returned. Each row shows departure and arrival times and the first and last
 * stop names. An end is picked from a dialog of sources. Search and favourites screens hand back a
 * Destination into the static picked field, and the instance result callback moves it into from or
 * to, as pickingMode says. A search moves both ends to the front of the stored earlier searches.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.map.TextUtil;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.Route2;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.logging.CalendarDate;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * Public transport trips from one place to another, leaving at a time. Each end is picked through
 * SearchSourceAdapter (mode 1 from, 2 to): the current position (an end left null), an address,
 * person or company search, a favourite or an earlier search. Extras fromDestinationId,
 * toDestinationId and deptTimeId (ObjectRegistry ids) fill them in. A trip opens in
 * PublicTransportDetailsActivity.
 */
public class PublicTransportFindActivity extends BaseActivity implements RequestListener {
    /** A destination a picker screen handed back, until this screen takes it. */
    private static Destination picked;

    /**
     * Null stands for the current position. It is set from an extra, from a pick, or by the first
     * source row.
     */
    private Destination from;
    private Destination to;
    /**
     * Starts at now. The time picker changes only hour and minute, so the date stays that of
     * creation or of the deptTimeId extra.
     */
    private final Calendar departure = Calendar.getInstance();
    /** The end being picked: 1 from, 2 to. */
    private int pickingMode;
    /**
     * Runs in step with the adapter: row i shows trips[i], which the click listener opens.
     */
    private Route2[] trips = new Route2[0];
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        setContentView(R.layout.activity_publictransport_find);
        setTitle(getString(R.string.BUTTON_PUBLIC_TRANSPORT));
        Intent intent = getIntent();
        // A missing extra is read as -1. A null result means no value: the end stays unset, or the
        // time stays now.
        from = (Destination) ObjectRegistry.release(intent.getIntExtra("fromDestinationId", -1));
        to = (Destination) ObjectRegistry.release(intent.getIntExtra("toDestinationId", -1));
        CalendarDate time = (CalendarDate) ObjectRegistry.release(intent.getIntExtra("deptTimeId", -1));
        if (time != null) {
            departure.setTimeInMillis(time.getMillis());
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        ListView list = (ListView) findViewById(android.R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent i = new Intent(PublicTransportFindActivity.this, PublicTransportDetailsActivity.class);
                PublicTransportDetailsActivity.putRouteInIntent(i, trips[position]);
                startActivity(i);
            }
        });
        showChoices();
    }

    private void showChoices() {
        String here = getString(R.string.GENERAL_MY_CURRENT_LOCATION);
        ((Button) findViewById(R.id.publictransport_from)).setText(from == null ? here : from.getLabel());
        ((Button) findViewById(R.id.publictransport_to)).setText(
                to == null ? getString(R.string.PUBLIC_TRANSPORT_PLEASE_SELECT_A_DESTINATION) : to.getLabel());
        ((Button) findViewById(R.id.publictransport_time)).setText(
                TextUtil.formatTime(new CalendarDate(departure.getTimeInMillis())));
    }

    public void onClickFrom(View v) {
        pickSource(1);
    }

    public void onClickTo(View v) {
        pickSource(2);
    }

    private void pickSource(final int mode) {
        final SearchSourceAdapter sources = new SearchSourceAdapter(this, mode);
        new AlertDialog.Builder(this).setAdapter(sources, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                // Set when a row is chosen, before any picker opens, so the result that comes back
                // later knows which end to fill.
                pickingMode = mode;
                switch (position) {
                    case 0:
                        // Row 0 is the current position, which is stored as null.
                        setPicked(null);
                        break;
                    case 1:
                    case 2:
                    case 3:
                        // The row's position is passed on as the search mode, so rows 1 to 3 map
                        // to address, person and company search in that order.
                        startPicker(FindGeneralActivity.class, position);
                        break;
                    case 4:
                        // The favourites get 0, which startPicker leaves out of the intent.
                        startPicker(FavouritesActivity.class, 0);
                        break;
                    default:
                        // Rows from 5 on are earlier searches, which the adapter looks up by
                        // position.
                        setPicked(sources.getOldResult(position));
                }
            }
        }).show();
    }

    /** A search screen (search mode 1 address, 2 person, 3 company) or the favourites, handing back a Destination. */
    private void startPicker(Class screen, int searchMode) {
        Intent i = IntentReceivers.startActivityWithReceivers(this, screen);
        // Registers a receiver for a Destination, so the screen that is started can hand one back.
        IntentReceivers.addReceiver(i, new ResultReceiver(this, Destination.class));
        // With 0, as for the favourites, no search mode is put in the intent.
        if (searchMode > 0) {
            IntentReceivers.putSearchMode(i, searchMode);
        }
        startActivityForResult(i, 0);
    }

    protected static boolean onResultReceived(ResultReceiver rr, Object result) {
        // Being static, this method has no instance to update. The Destination waits in picked
        // until the instance callback below applies it.
        picked = (Destination) result;
        return true;
    }

    @Override
    protected boolean onResultReceived(ResultReceiver rr, int requestCode, int resultCode, Intent data) {
        // picked is null when nothing was handed back, for example when the picker was left with
        // back. from and to then stay as they were.
        if (picked != null) {
            setPicked(picked);
            // Cleared so that a later result with no pick does not apply this destination again.
            picked = null;
        }
        return true;
    }

    private void setPicked(Destination destination) {
        if (pickingMode == 1) {
            from = destination;
        } else {
            to = destination;
        }
        showChoices();
    }

    public void onClickTime(View v) {
        new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hour, int minute) {
                // Only the time of day changes. Picking 14:05 keeps the date and the seconds and
                // sets 14:05.
                departure.set(Calendar.HOUR_OF_DAY, hour);
                departure.set(Calendar.MINUTE, minute);
                showChoices();
            }
        }, departure.get(Calendar.HOUR_OF_DAY), departure.get(Calendar.MINUTE), true).show();
    }

    public void onClickSearch(View v) {
        // A destination without coordinates cannot be searched, so it is treated as if none were
        // chosen.
        if (to == null || to.position == null) {
            showAlertDialog(null, getString(R.string.PUBLIC_TRANSPORT_PLEASE_SELECT_A_DESTINATION));
            return;
        }
        // remember skips null, so the current position is never stored as an earlier search.
        remember(AppSettings.getInstance().oldFromSearches, from);
        remember(AppSettings.getInstance().oldToSearches, to);
        // Read on every search, but used only when the start is null.
        GeoPoint here = AppContext.getInstance().positionManager.getPosition();
        showSpinnerAndCancel(null, getString(R.string.PROGRESSPOPUP_REQUESTING), BillingHelper
                .createPublicTransportRequest(from == null ? here : from.position, to.position,
                        departure.getTimeInMillis(), this));
    }

    /** Puts a searched place first among the earlier searches of its end. */
    private static void remember(Vector searches, Destination destination) {
        if (destination != null) {
            // Removing first keeps a single copy at the front: [A, B, C] with B gives [B, A, C].
            searches.remove(destination);
            searches.insertElementAt(destination, 0);
        }
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        dismissProgress();
        Object[] found = (Object[]) result;
        trips = new Route2[found.length];
        adapter.clear();
        for (int i = 0; i < found.length; i++) {
            trips[i] = (Route2) found[i];
            // Each row is built from the first leg's departure time and start name and the last
            // leg's arrival time and end name.
            adapter.add(TextUtil.formatTime(trips[i].getFirstLeg().departureTime) + " - "
                    + TextUtil.formatTime(trips[i].getLastLeg().arrivalTime) + "  " + trips[i].getFirstLeg().fromName
                    + " - " + trips[i].getLastLeg().toName);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        handleServiceEvent(request, code, status, data);
    }
}
