package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import java.util.Locale;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.widget.AutoCompleteTextView;
import se.pridatra.route.Address;
import se.pridatra.route.FeatureFlags;
import se.pridatra.route.YwpResponse;

/**
 * The search form for an address (screen type 5), a person (6), a company (4), an intersection
 * (7) or a position (9). The screen type comes from setActivityBehaviour, or else from the search
 * mode (IntentReceivers.putSearchMode: 1 address, 2 person, 3 company, 4 intersection, 5
 * position). Search lists the results in DestinationSelectActivity, which hands a pick back to
 * this screen's receivers.
 */
public class FindGeneralActivity extends BaseActivity {
    /** Screen types by search mode (index). */
    private static final int[] SCREEN_TYPES = {5, 5, 6, 4, 7, 9};
    /** The groups of earlier entries (LocationHistory) of the fields. */
    static final int CITIES = 0, STREETS = 1, NAMES = 2;

    int screenType;
    EditText name, street, number, crossStreet, lat, lon;
    AutoCompleteTextView city;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        setContentView(R.layout.activity_find_general);
        screenType = getActivityBehaviour();
        if (screenType != 4 && screenType != 5 && screenType != 6 && screenType != 7 && screenType != 9) {
            int mode = IntentReceivers.getBehaviourExtra(this);
            if (mode == 0) {
                // The drawer's person and company rows give only their activity context, 2 or 3, which
                // pairs with the person and company forms as in ActionHandler.
                mode = IntentReceivers.getActivityContext(this);
            }
            screenType = SCREEN_TYPES[mode > 0 && mode < SCREEN_TYPES.length ? mode : 0];
        }
        name = (EditText) findViewById(R.id.find_name);
        city = (AutoCompleteTextView) findViewById(R.id.find_city);
        street = (EditText) findViewById(R.id.find_street);
        number = (EditText) findViewById(R.id.find_number);
        crossStreet = (EditText) findViewById(R.id.find_cross_street);
        lat = (EditText) findViewById(R.id.find_lat);
        lon = (EditText) findViewById(R.id.find_lon);
        boolean ywp = screenType == 4 || screenType == 6;
        show(name, ywp);
        show(city, screenType == 5 || screenType == 7);
        show(street, screenType == 5 || screenType == 7);
        show(number, screenType == 5);
        show(crossStreet, screenType == 7);
        show(lat, screenType == 9);
        show(lon, screenType == 9);
        new AutoCompleteHelper(this, city, CITIES);
        switch (screenType) {
            case 4: setTitle(getString(R.string.BUTTON_COMPANY)); break;
            case 6: setTitle(getString(R.string.BUTTON_PERSON)); break;
            case 7: setTitle(getString(R.string.BUTTON_INTERSECTION)); break;
            case 9: setTitle(getString(R.string.BUTTON_POSITION)); break;
            default: setTitle(getString(R.string.BUTTON_ADDRESS)); break;
        }
    }

    private static void show(View v, boolean shown) {
        v.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private static String text(EditText e) {
        return e.getText().toString().trim();
    }

    /** A suggestion was picked: on to the next empty field, or search when none is left. */
    void onSuggestionSelected() {
        for (EditText e : new EditText[] {street, number, crossStreet, name}) {
            if (e.getVisibility() == View.VISIBLE && text(e).length() == 0) {
                e.requestFocus();
                return;
            }
        }
        onClickSearch(null);
    }

    public void onClickSearch(View v) {
        Intent intent = IntentReceivers.startActivityWithReceivers(this, DestinationSelectActivity.class);
        // What was typed goes into the suggestions of its field once the search finds something.
        AddCacheContainer[] caches = {new AddCacheContainer(CITIES, text(city)), new AddCacheContainer(STREETS, text(street)),
                new AddCacheContainer(NAMES, text(name))};
        switch (screenType) {
            case 4:
            case 6: {
                YwpResponse query = new YwpResponse();
                query.query = text(name);
                query.lastType = (byte) screenType;
                DestinationSelectActivity.putDestinationListExtras(intent, screenType, query, caches, true);
                break;
            }
            case 7:
                DestinationSelectActivity.putIntersectionExtras(intent, countryCode(), text(city), text(street),
                        text(crossStreet), caches);
                break;
            case 9:
                DestinationSelectActivity.putPositionExtras(intent, text(lon), text(lat), null);
                break;
            default: {
                Address address = new Address();
                address.city = text(city);
                address.streetName = text(street);
                address.streetNumber = text(number);
                address.countryCode = countryCode();
                DestinationSelectActivity.putAddressExtras(intent, 5, address, true, caches);
                break;
            }
        }
        startActivityForResult(intent, 0);
    }

    /** The country searched in: the one of the last address found, else the device's. */
    private static String countryCode() {
        return FeatureFlags.country != null ? FeatureFlags.country : Locale.getDefault().getCountry();
    }
}
