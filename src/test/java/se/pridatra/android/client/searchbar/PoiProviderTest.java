/*
 * A PoiProvider created before the app's core is up answers a suggestion query with null. Once
 * AppContext and Logger are initialised, the same provider matches the query against search
 * history and favourites and returns the matches in one cursor.
 */
package se.pridatra.android.client.searchbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.SearchHistory;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.logging.Logger;

@RunWith(RobolectricTestRunner.class)
public class PoiProviderTest {
    private static final Uri SUGGEST = Uri.withAppendedPath(PoiProvider.contentUri, SearchManager.SUGGEST_URI_PATH_QUERY);

    @Test
    public void suggestsHistoryAndFavouritesOnceTheCoreIsUp() throws Exception {
        // Created before the app's start, as the platform does: no core, no storage.
        Field instance = AppContext.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        Logger.storage = null;
        // Clears the history, so entries from earlier tests cannot match.
        SearchHistory.instance.getEntries().clear();
        PoiProvider provider = Robolectric.setupContentProvider(PoiProvider.class, PoiProvider.authority);
        // Without a core the query gives null, not an empty cursor.
        assertNull(provider.query(SUGGEST, null, null, new String[] { "cent" }, null));

        AppContext.initialize(RuntimeEnvironment.getApplication());
        Logger.init(RuntimeEnvironment.getApplication());
        // "Airport" and "Home" do not contain "cent" and must be left out.
        SearchHistory.instance.getEntries().add("Cafe Centro");
        SearchHistory.instance.getEntries().add("Airport");
        PurchaseController.getFavouriteStore().add(new Destination((byte) 4, "Central station", null, new GeoPoint(59.33f, 18.06f)));
        PurchaseController.getFavouriteStore().add(new Destination((byte) 4, "Home", null, new GeoPoint(59.3f, 18f)));

        // The upper-case "CENT" still matches both, so matching ignores case; the history entry
        // comes first and the favourite after it.
        Cursor c = provider.query(SUGGEST, null, null, new String[] { "CENT" }, null);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Cafe Centro", c.getString(1));
        c.moveToNext();
        assertEquals("Central station", c.getString(1));
        // Column 4 holds the intent action of the favourite's row.
        assertEquals("android.intent.action.VIEW", c.getString(4));
    }
}
