/*
 * Loads a trip report from the server, lets the user change its type and comment, and sends the
 * edit back. onCreate starts the report request with the "TripId" extra, and onRequestFinished
 * receives both answers: the report answer fills the spinner and the comment field and keeps the
 * trip, and any other finished request ends the screen with RESULT_OK. onClickSave does nothing
 * until a report has arrived.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.route.MapLayer;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * Edits a trip report's type (0 private, 1 business) and comment and sends them to the server.
 * The trip comes from the server by its "TripId" extra.
 */
public class EditTripActivity extends BaseActivity implements RequestListener {
    private MapLayer trip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        setContentView(R.layout.activity_edit_trip);
        setTitle(getString(R.string.BUTTON_EDIT));
        showSpinnerAndCancel(null, getString(R.string.PROGRESSPOPUP_GETTING_DATA),
                BillingHelper.createTripReportRequest(this, getIntent().getIntExtra("TripId", -1)));
    }

    public void onClickSave(View v) {
        // The trip is null until the report answer has come in, so a tap before then is ignored.
        if (trip == null) {
            return;
        }
        Spinner type = (Spinner) findViewById(R.id.edit_trip_type);
        // The spinner's position is stored as the type, so its entries must keep the order 0
        // private, 1 business.
        trip.type = type.getSelectedItemPosition();
        trip.typeName = (String) type.getSelectedItem();
        trip.comment = ((EditText) findViewById(R.id.edit_trip_comment)).getText().toString();
        showSpinnerAndCancel(null, getString(R.string.PROGRESSPOPUP_REQUESTING),
                BillingHelper.createEditTripRequest(trip, this));
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        dismissProgress();
        // A report answer fills the form; every other finished request, such as the edit's, closes
        // the screen.
        if (code == BillingHelper.OP_TRIP_REPORT) {
            trip = (MapLayer) result;
            ((Spinner) findViewById(R.id.edit_trip_type)).setSelection(trip.type == 1 ? 1 : 0);
            ((EditText) findViewById(R.id.edit_trip_comment)).setText(trip.comment);
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        // Status events go to BaseActivity's shared handling.
        handleServiceEvent(request, code, status, data);
    }
}
