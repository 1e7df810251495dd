package se.pridatra.android.client.activity;

import android.content.Intent;

import java.io.IOException;

import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.route.AsyncSearchManager;
import se.pridatra.route.Category;
import se.pridatra.route.Destination;
import se.pridatra.route.NameFilter;
import se.pridatra.sound.logging.Logger;

/**
 * Base of the screens that search for places of a category: near the user, near a destination
 * put with putLocation, or along the route (extra "alongRoute"). The places found are listed by
 * DestinationSelectActivity, which hands a pick back to the receivers of this screen's intent.
 */
public abstract class LocalSearchBaseActivity extends BaseActivity {
    protected final boolean initialize() {
        return ensureInitialized();
    }

    /** The extra key of this screen family. */
    protected static String extraKey(String name) {
        return qualifyName("localSearch." + name);
    }

    /** Searches near destination; with null, near the user's position. */
    public static void putLocation(Intent intent, Destination destination) {
        if (destination == null) {
            intent.removeExtra(extraKey("location"));
            return;
        }
        try {
            IntentReceivers.putSerialized(intent, extraKey("location"), destination);
        } catch (IOException e) {
            Logger.DebugLog.error("Failed to put location in intent", e);
        }
    }

    /** The destination to search near, or null near the user. */
    protected final Destination getLocation() {
        try {
            Destination d = (Destination) IntentReceivers.getSerialized(getIntent(), extraKey("location"), Destination.class);
            return d != null && d.position != null ? d : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Lists the places of the category near the location, or along the route. */
    protected final void showCategory(Category category) {
        NameFilter filter = new NameFilter();
        filter.category = Integer.toString(category.id);
        filter.description = category.toString();
        filter.target = getLocation();
        AsyncSearchManager manager = new AsyncSearchManager(null, category.toString(), getIntent().getBooleanExtra("alongRoute", false));
        Intent intent = IntentReceivers.startActivityWithReceivers(this, DestinationSelectActivity.class);
        DestinationSelectActivity.putSearchManagerExtras(intent, manager, filter, category.toString(),
                filter.target != null ? filter.target.getName() : getString(org.microemu.android.se.pridatra.lp.Navigation.R.string.BUTTON_NEARBY_ME), null);
        startActivityForResult(intent, 0);
    }
}
