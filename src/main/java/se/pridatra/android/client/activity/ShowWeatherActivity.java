/*
 * Fetches a weather forecast for the position passed in the intent and adds one view per forecast
 * result as results arrive. onCreate starts the request behind a loading spinner. Each successful
 * result is appended to forecasts under its lock, and a message is then posted to handler. The
 * handler builds views only while resumed and adds them just for forecasts not yet shown, and
 * onResume re-posts so results that came in during a pause appear afterwards.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.route.GeoPoint;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 *
 * Show the weather forecast for a specific position.
 *
 */

public class ShowWeatherActivity extends BaseActivity implements RequestListener {

    /**
     * Results in arrival order, locked on itself because the handler reads it while results are
     * added; null until onCreate succeeds.
     */
    ArrayList forecasts;

    /**
     * True between onResume and onPause; the handler skips building views while it is false.
     */
    boolean resumed;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean ok = ensureInitialized();

        if(ok) {
            Intent intent = getIntent();
            // The extra must hold at least two floats, and indexes 0 and 1 become the GeoPoint
            // coordinates.
            float[] position = intent.getFloatArrayExtra("position");
            setContentView(R.layout.activity_show_weather);

            GeoPoint p = new GeoPoint(position[0], position[1]);
            forecasts = new ArrayList();

            BillingHelper request = BillingHelper.create(p,
                    5,
                    getWindowManager().getDefaultDisplay().getWidth(),
                    (int) (new TextView(this).getTextSize()),
                    ActivityUtils.convertColor(getResources().getColor(R.color.COL_FG)),
                    false,
                    true,
                    this);
            showSpinnerAndCancel(null, getString(R.string.PROGRESSPOPUP_GETTING_WEATHER_INFORMATION), request);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(!blocked) {
            if(ensureInitialized()) {
                resumed = true;
                if(forecasts != null && !forecasts.isEmpty())
                    handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    public void onRequestFinished(BillingHelper request, int operation, Object result) {
        // Only operation 31 with a non-null result adds a forecast; the result array supplies the
        // title at index 0, the text at 2 and the bitmap at 3.
        if(operation == 31) {
            if(result != null) {
                final Object[] r = (Object[]) result;
                String title = (String) r[0];

                String text = (String)r[2];
                RecyclableBitmap bitmap = (RecyclableBitmap)r[3];

                synchronized(forecasts) {
                    forecasts.add(new ForecastItem(text, bitmap));
                }

                if(title != null)
                    setTitle(title);

                handler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        // Any status update ends the spinner before the event is passed to the shared handling.
        dismissProgress();
        handleServiceEvent(request, code, status, data);
    }

    /**
     * Built in a field initializer with no Looper argument, so it is bound to the thread that
     * constructs the activity and its messages run on that thread.
     */
    Handler handler = new Handler() {

        // Adds views for the forecasts that are not shown yet.

        public final void handleMessage(final Message msg) {

            if(resumed) {
                LayoutInflater inflater = getLayoutInflater();

                LinearLayout forecast = (LinearLayout) findViewById(R.id.forecast);

                synchronized(forecasts) {
                    // Starting at the current child count skips forecasts already shown: with 2
                    // children and 3 forecasts only index 2 is inflated. This relies on the
                    // forecast layout holding nothing but these views.
                    for(int i = forecast.getChildCount(); i < forecasts.size(); i++) {
                        ForecastItem item = (ForecastItem)forecasts.get(i);
                        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.composite_weather_item, null);
                        ((TextView)view.findViewById(R.id.headerTextView)).setText(item.getText());
                        ((ImageView) view.findViewById(R.id.weather_image)).setImageBitmap(item.getImage().getBitmap());
                        forecast.addView(view);
                    }
                }
            }

            // The spinner is dismissed even when paused and no view is added.
            dismissProgress();
        }
    };

}
