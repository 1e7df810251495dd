/*
 * Shows one stored trip's details and its track on a map, and lets the user edit or delete it.
 * Each unblocked resume sends a trip-report request for the TripId extra behind a blocking
 * progress dialog; onRequestFinished stores the result in tripReport and posts message 1 to
 * reportHandler, which fills the views in showTripReport. Any other finished request, such as a
 * delete, refreshes the trips list through MyTripsActivity's handler and closes the screen. A view
 * switcher flips between details and map, and the map centre is kept across configuration changes.
 */
package se.pridatra.android.client.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.util.Date;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.MapController;
import se.pridatra.sound.logging.CalendarDate;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.MapLayer;

/**
 * Activity to show details and allow edit of trip
 * 
 * 
 */
public class TripReportDetailActivity extends BaseActivity implements
        RequestListener {

    private ViewSwitcher viewSwitcher;
    private MapController presenter;
    MapLayer tripReport;
    /**
     * Read from the TripId extra on each resume; a missing extra gives -1.
     */
    private int tripId;
    /**
     * Tracks whether the switcher shows the map (true) or the details.
     */
    private boolean showingMap = false;
    /**
     * Built along with the activity, so messages run on the looper of the thread that constructed
     * it; message 0 closes the screen and 1 redraws the details from tripReport.
     */
    Handler reportHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
            case 0: {
                finish();
                break;
            }
            case 1: {
                showTripReport(tripReport);
                break;
            }
            default: {
                break;
            }
            }
        }
    };

    /**
     * Called when activity is created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ensureInitialized()) {
            setContentView(R.layout.activity_tripreport);
            setTitle(getString(R.string.BUTTON_DETAILS));
            viewSwitcher = (ViewSwitcher) findViewById(R.id.view_switcher1);
            presenter = MapController.create(this, viewSwitcher, false);
            // A map centre returned by onRetainNonConfigurationInstance before a configuration
            // change is restored here.
            GeoPoint m = (GeoPoint) getLastNonConfigurationInstance();
            if (m != null) {
                presenter.getMapView().setCenter(m);
                presenter.getMapView().refreshView();
            }
        }
    }

    public final void showTripReport(MapLayer report) {
        ((ImageView) findViewById(R.id.tripreport_details_icon))
                .setImageResource(ActivityUtils.getTripTypeIcon(report.type));
        TextView dateTextView = (TextView) findViewById(R.id.tripreport_details_date);

        Date date = new Date();
        date.setTime(report.startTime
                .getTimeMillis());
        dateTextView.setText(ActivityUtils.formatDate(getApplicationContext(), date));
        ((TextView) findViewById(R.id.tripreport_details_from_text))
                .setText(report.getFromText());
        ((TextView) findViewById(R.id.tripreport_details_to_text))
                .setText(report.getToText());
        // Clock times are seconds since midnight, taken from the date fields, while the length
        // comes from the millisecond difference, so a trip past midnight still gets a positive
        // length: 23:30 to 00:45 gives start 84600, end 2700 and length 4500.
        int startTime = toSeconds(report.startTime);
        int endTime = toSeconds(report.endTime);
        int timelen = (int) ((report.endTime
                .getTimeMillis() - report.startTime
                .getTimeMillis()) / 1000);

        StringBuffer timeSb = new StringBuffer();
        timeSb.append(TextUtil.formatDuration(startTime, true, 1));
        timeSb.append("-").append(TextUtil.formatDuration(endTime, true, 1));
        timeSb.append("(").append(TextUtil.formatDuration(timelen, false, 2))
                .append(")");
        ((TextView) findViewById(R.id.tripreport_details_time_text))
                .setText(timeSb.toString());
        ((TextView) findViewById(R.id.tripreport_details_length_text))
                .setText(TextUtil.formatDistance((float) report.distance, false));
        ((TextView) findViewById(R.id.tripreport_details_speed_text))
                .setText(ActivityUtils.formatSpeed(this, report.averageSpeed,
                        true, true));
        ((TextView) findViewById(R.id.tripreport_details_type_text))
                .setText(report.typeName);
        // The comment view is only set when there is text, so an empty comment leaves the layout's
        // own text.
        if (report.comment != null
                && report.comment.length() > 0) {
            ((TextView) findViewById(R.id.tripreport_details_comments_text))
                    .setText(report.comment);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving while the map is shown hides it and re-centres it on any retained point.
        if (showingMap) {
            presenter.hideMap();
            GeoPoint m = (GeoPoint) getLastNonConfigurationInstance();
            if (m != null) {
                presenter.getMapView().setCenter(m);
                presenter.getMapView().refreshView();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!blocked) {
            if (!ensureInitialized()) {
                return;
            }
            // Runs on every unblocked resume, so returning from the edit screen fetches the trip
            // again.
            tripId = getIntent().getIntExtra("TripId", -1);
            BillingHelper request = BillingHelper
                    .createTripReportRequest(this, tripId);
            showBlockingProgress(null,
                    getString(R.string.PROGRESSPOPUP_GETTING_DATA), request,
                    true);
        }
    }

    private static int toSeconds(CalendarDate d) {
        // Example: 1:02:03 gives 3600 + 120 + 3 = 3723.
        int seconds = d.getHour() * 60 * 60;
        seconds += d.getMinute() * 60;
        seconds += d.getSecond();
        return seconds;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.tripdetails, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem mi) {
        switch (mi.getItemId()) {
        case R.id.menu_item_edit: {
            Intent i = IntentReceivers.startActivityWithReceivers(this,
                    EditTripActivity.class);
            // Uses the loaded report's id, so the report must have arrived before this item is
            // used.
            i.putExtra("TripId", tripReport.id);
            startActivityForResult(i, 0);
            break;
        }
        case R.id.menu_item_delete: {
            // Message 566 is formatted with the trip's name; confirming sends a delete request
            // behind a cancellable spinner, and its completion falls into the default branch of
            // onRequestFinished.
            Dialog d = createConfirmDialog(null,
                    TextUtil.formatMessage(
                            566,
                            tripReport
                                    .name),
                    R.string.BUTTON_CANCEL, null, R.string.BUTTON_DELETE,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog,
                                int which) {
                            BillingHelper request = BillingHelper
                                    .createDeleteTripRequest(
                                            tripReport.id,
                                            TripReportDetailActivity.this);
                            showSpinnerAndCancel(
                                    null,
                                    getString(R.string.PROGRESSPOPUP_REQUESTING),
                                    request);
                        }
                    });
            d.show();
            break;
        }
        default: {
            super.onOptionsItemSelected(mi);
        }
        }
        // Returns true for every item, including those passed to the superclass.
        return true;
    }

    @Override
    public final void onRequestFinished(BillingHelper req, int action,
            Object result) {
        // Progress is dismissed first, whichever request finished.
        dismissProgress();
        switch (action) {
        // Action 62 carries the loaded report; drawing is posted to reportHandler instead of done
        // here.
        case 62: {
            tripReport = (MapLayer) result;
            reportHandler.sendEmptyMessage(1);
            break;
        }
        default: {
            // The trips list is told to refresh only when its handler is set.
            if (MyTripsActivity.listHandler != null) {
                MyTripsActivity.listHandler.sendEmptyMessage(2);
            }
            finish();
            break;
        }
        }

    }

    @Override
    public void onRequestStatus(BillingHelper req, int action, byte status, Object data) {
        handleServiceEvent(req, action, status, data);
    }

    public void onClickList(View v) {
        // Only acts while the map is shown: returns to the details, clears the map and restores
        // the title bar and shadow.
        if (showingMap) {
            viewSwitcher.showPrevious();
            if (presenter != null) {
                presenter.clear();
            }
            setTitleBarVisible(true);
            findViewById(R.id.bottombarshadow).setVisibility(View.VISIBLE);
            showingMap = false;
        }
    }

    public void onClickMap(View v) {
        if (!showingMap) {
            // Draws the loaded report on the map before switching to it, so tripReport must
            // already be set.
            presenter.showLayer(tripReport);
            viewSwitcher.showNext();
            setTitleBarVisible(false);
            findViewById(R.id.bottombarshadow).setVisibility(View.GONE);
            showingMap = true;
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        // The map centre, or null without a controller; read back through
        // getLastNonConfigurationInstance in onCreate and onPause.
        return (presenter == null ? null : presenter.getMapView().getCenter());
    }
}
