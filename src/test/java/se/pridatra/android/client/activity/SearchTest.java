/*
 * Drives the search and place screens through Robolectric against the navigation server started by
 * startServer, the way a user taps through them. Each test opens screens through open(), which
 * records every controller so tearDown can pause, stop and destroy them before the server stops.
 * Robolectric does not launch the activities that a click starts, so the tests take the started
 * intent from nextStarted() and open the next screen with it themselves. Lists fill
 * asynchronously, so names() and await() poll until the expected content appears. Favourites and
 * search history live in shared singletons, so several tests depend on entries being appended at
 * the end.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.initializeRegistered;
import static se.pridatra.android.client.ScreenTestSupport.nextStarted;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.Navigation.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.android.client.searchbar.PoiProvider;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.route.Address;
import se.pridatra.route.AlertMessage;
import se.pridatra.route.Destination;
import se.pridatra.route.FeatureFlags;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.PositionFix;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.route.FavouriteStore;

/** Searching for places and acting on them, as a user would, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * The position of the Central Station place, used as the reference point for the category
     * search and for the place that the first test opens.
     */
    private static final GeoPoint STATION = new GeoPoint(59.3302f, 18.0583f);

    private NavigationServer server;
    /**
     * Controllers opened during a test, in opening order; tearDown destroys each one of them,
     * which releases their screens before the server is stopped.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /**
     * Each test starts with a running server, a registered application and a fresh position fix
     * whose status is set to 1.
     */
    @Before
    public void setUp() throws Exception {
        server = startServer();
        initializeRegistered();
        AppContext.getInstance().positionManager.position = new PositionFix();
        AppContext.getInstance().positionManager.position.status = 1;
        // no route left by another test: a place offers its travel modes
        AppContext.getInstance().navigationState.setGuidanceActive(false);
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        stopServer(server);
    }

    /**
     * Builds the activity with the intent, records the controller for tearDown, and runs setup()
     * so the screen has been created, started and resumed before it is returned.
     */
    private <T extends android.app.Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        screens.add(c);
        return c.setup().get();
    }

    /**
     * Waits until the list has an adapter holding at least one row, then returns the toString of
     * up to count rows; Math.min caps the loop, so asking for 5 from a list of 2 yields 2 names.
     */
    static List<String> names(final ListView list, int count) throws InterruptedException {
        await(new Condition() {
            public boolean holds() {
                return list.getAdapter() != null && list.getAdapter().getCount() > 0;
            }
        });
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < Math.min(count, list.getAdapter().getCount()); i++) {
            names.add(list.getItemAtPosition(i).toString());
        }
        return names;
    }

    /**
     * Every test place is built with type byte 1 and an empty Address; only the name and position
     * differ between tests.
     */
    private static Destination at(String name, GeoPoint p) {
        return new Destination((byte) 1, name, new Address(), p);
    }

    /**
     * Packs the destination into an intent for DestinationInfoActivity and opens that screen
     * through open(), so it is torn down after the test.
     */
    private DestinationInfoActivity showInfo(Destination d) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
        DestinationInfoActivity.putDestinationExtra(i, d);
        return open(DestinationInfoActivity.class, i);
    }

    @Test
    public void aPlaceOpensFromItsIntentAfterAnAlertWasPutInAnother() throws Exception {
        Intent office = new Intent(RuntimeEnvironment.getApplication(), DestinationInfoActivity.class);
        DestinationInfoActivity.putDestinationExtra(office, at("Office", STATION));
        // This second put targets a fresh intent that is never opened; the assertion below checks
        // that the office intent still opens with the title Office afterwards.
        DestinationInfoActivity.putDestinationExtra(new Intent(), new AlertMessage());
        assertEquals("Office", open(DestinationInfoActivity.class, office).getTitle().toString());
    }

    @Test
    public void theSearchBoxListsThePlacesTheServerMatchesAndOpeningOneShowsItsAddress() throws Exception {
        Intent query = new Intent(Intent.ACTION_SEARCH);
        query.setClass(RuntimeEnvironment.getApplication(), DestinationSelectActivity.class);
        query.putExtra(SearchManager.QUERY, "gotgatan");
        // A position near Gotgatan is set before the search, since the results are expected in the
        // order the server returns for this position.
        AppContext.getInstance().positionManager.position = new se.pridatra.route.PositionFix(59.3125f, 18.073f, 0);
        DestinationSelectActivity results = open(DestinationSelectActivity.class, query);
        ListView list = (ListView) results.findViewById(android.R.id.list);

        assertEquals("[Gotgatan Books, Sodermalm Cafe]", names(list, 5).toString());
        // The query is recorded at index 0 of the search history, the first entry.
        assertEquals("gotgatan", se.pridatra.route.SearchHistory.instance.getEntries().get(0));

        // Clicks row 0, Gotgatan Books; the intent that this click starts is then opened as the
        // info screen.
        list.performItemClick(null, 0, 0);
        final DestinationInfoActivity info = open(DestinationInfoActivity.class, nextStarted());
        assertEquals("Gotgatan Books", info.getTitle().toString());
        final LinearLayout layout = (LinearLayout) info.findViewById(R.id.destinationInfoInnerLayout);
        TextView address = (TextView) layout.findViewById(R.id.addressTextView);
        assertEquals("Gotgatan 40, 118 26 Stockholm", address.getText().toString());

        // on foot: the server's distance and walking time
        info.findViewById(R.id.walkButton).performClick();
        // The route text is filled in only after the server answers, so the test polls until it
        // reads exactly 0.1 km, 1 min.
        await(new Condition() {
            public boolean holds() {
                return "0.1 km, 1 min".equals(((TextView) info.findViewById(R.id.routeTypeText)).getText().toString());
            }
        });
        TextView reviews = (TextView) layout.findViewById(R.id.TestTextView);
        assertEquals("Reviews", reviews.getText().toString());
        ((View) reviews.getParent()).performClick();
        ShowMoreInfoActivity more = open(ShowMoreInfoActivity.class, nextStarted());
        assertEquals("Friendly staff and a good corner for maps and travel books.",
                ((TextView) more.findViewById(R.id.TestTextView)).getText().toString());
        // The same search again is remembered once.
        open(DestinationSelectActivity.class, query);
        // Opening the same query a second time must not add a second gotgatan entry to the
        // history.
        assertEquals(1, Collections.frequency(se.pridatra.route.SearchHistory.instance.getEntries(), "gotgatan"));
    }

    @Test
    public void anAddressSearchWithoutAStreetAsksToRefineTheSearch() throws Exception {
        Intent form = new Intent(RuntimeEnvironment.getApplication(), FindGeneralActivity.class);
        // Search mode 1 gives the address form; the assertion below checks that the name field is
        // hidden in this mode.
        IntentReceivers.putSearchMode(form, 1);
        FindGeneralActivity find = open(FindGeneralActivity.class, form);
        assertEquals(View.GONE, find.findViewById(R.id.find_name).getVisibility());
        ((EditText) find.findViewById(R.id.find_city)).setText("Stockholm");
        find.findViewById(R.id.find_search_button).performClick();

        open(DestinationSelectActivity.class, nextStarted());
        final String refine = RuntimeEnvironment.getApplication().getString(R.string.INFO_PLEASE_REFINE_YOUR_SEARCH);
        // The dialog appears asynchronously, so the wait checks that the latest dialog exists, is
        // showing and has exactly the refine message.
        await(new Condition() {
            public boolean holds() {
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                return dialog != null && dialog.isShowing() && refine.equals(String.valueOf(shadowOf(dialog).getMessage()));
            }
        });
    }

    @Test
    public void anAddressFoundBringsThePersonAndCompanyRowsWhichOpenTheirForms() throws Exception {
        // Resets the feature flags with null arguments before the search, since the number of rows
        // on the find screen is asserted afterwards.
        FeatureFlags.update(null, null);
        Intent form = new Intent(RuntimeEnvironment.getApplication(), FindGeneralActivity.class);
        IntentReceivers.putSearchMode(form, 1);
        FindGeneralActivity find = open(FindGeneralActivity.class, form);
        ((EditText) find.findViewById(R.id.find_street)).setText("Gotgatan");
        find.findViewById(R.id.find_search_button).performClick();
        DestinationSelectActivity found = open(DestinationSelectActivity.class, nextStarted());
        // Asking for one name only waits for the results list to fill; the returned names are not
        // used.
        names((ListView) found.findViewById(android.R.id.list), 1);
        // places, person, company
        FindActivity rows = open(FindActivity.class, new Intent(RuntimeEnvironment.getApplication(), FindActivity.class));
        // The find screen opened after the address search is expected to show three rows.
        assertEquals(3, ((ListView) rows.findViewById(android.R.id.list)).getAdapter().getCount());

        Intent person = new Intent(RuntimeEnvironment.getApplication(), FindGeneralActivity.class);
        // Activity context 2 is expected to open the form with screenType 6, and context 3 the
        // form with screenType 4.
        IntentReceivers.setActivityContext(person, 2);
        assertEquals(6, open(FindGeneralActivity.class, person).screenType);
        Intent company = new Intent(RuntimeEnvironment.getApplication(), FindGeneralActivity.class);
        IntentReceivers.setActivityContext(company, 3);
        assertEquals(4, open(FindGeneralActivity.class, company).screenType);
    }

    @Test
    public void aCategoryNearAPlaceListsThePlacesOfThatCategoryNearestFirst() throws Exception {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FindPlacesActivity.class);
        FindPlacesActivity.putDestinationExtra(i, at("Central Station", STATION));
        FindPlacesActivity places = open(FindPlacesActivity.class, i);
        ListView list = (ListView) places.findViewById(android.R.id.list);

        // The first row of the top category level is Sights and museums; clicking it lists that
        // category level.
        assertEquals("Sights and museums", names(list, 1).get(0));
        list.performItemClick(null, 0, 0);
        // The category's level: all of it, then its sub-categories.
        assertEquals("[Sights and museums, Sights, Museum]", names(list, 5).toString());
        // Row 0 of that level is the whole category, so this click starts the results screen
        // rather than going deeper.
        list.performItemClick(null, 0, 0);

        DestinationSelectActivity results = open(DestinationSelectActivity.class, nextStarted());
        // The expected order follows distance from STATION: the Stockholm places first, then
        // Uppsala Cathedral and Liseberg further away.
        assertEquals("[City Hall, Royal Palace, Vasa Museum, Uppsala Cathedral, Liseberg]",
                names((ListView) results.findViewById(android.R.id.list), 10).toString());
    }

    /** Picks a menu entry of the info screen by its title, as the options menu does. */
    private static void choose(DestinationInfoActivity info, int title) {
        // PopupMenu serves only to get an empty Menu; onCreateOptionsMenu fills it the same way
        // the activity's real options menu is filled.
        Menu menu = new PopupMenu(info, info.findViewById(R.id.destinationInfoInnerLayout)).getMenu();
        info.onCreateOptionsMenu(menu);
        for (int n = 0; n < menu.size(); n++) {
            // Every item whose title equals the resource text is selected, so a duplicated title
            // would be triggered twice, and an unknown title triggers nothing.
            if (info.getString(title).equals(menu.getItem(n).getTitle().toString())) {
                info.onOptionsItemSelected(menu.getItem(n));
            }
        }
    }

    /** Edits the info screen's place through the menu entry title, saving it under name. */
    private void edit(DestinationInfoActivity info, int title, String name) {
        choose(info, title);
        // The menu entry starts the editor; its intent is taken from nextStarted() and the editor
        // is opened through open(), so tearDown destroys it too.
        EditInfoActivity editor = open(EditInfoActivity.class, nextStarted());
        ((EditText) editor.findViewById(R.id.edit_name)).setText(name);
        editor.findViewById(R.id.edit_save_button).performClick();
    }

    @Test
    public void addingAPlaceToTheFavouritesThroughEditInfoKeepsItInTheStore() throws Exception {
        DestinationInfoActivity info = showInfo(at("Royal Palace", new GeoPoint(59.3269f, 18.0716f)));
        choose(info, R.string.BUTTON_ADD_TO_FAVOURITES);

        // Built outside open(), so the controller is destroyed at the end of this test rather than
        // in tearDown.
        ActivityController<EditInfoActivity> edit = Robolectric.buildActivity(EditInfoActivity.class, nextStarted());
        EditInfoActivity editor = edit.setup().get();
        ((EditText) editor.findViewById(R.id.edit_name)).setText("The palace");
        ((EditText) editor.findViewById(R.id.edit_notes)).setText("Guard change at noon");
        editor.findViewById(R.id.edit_save_button).performClick();
        // Saving finishes the editor, and the new favourite is expected at the end of the store.
        assertTrue(editor.isFinishing());

        FavouriteStore store = PurchaseController.getFavouriteStore();
        Destination saved = store.get(store.getFavouriteCount() - 1);
        assertEquals("The palace", saved.getName());
        assertEquals("Guard change at noon", saved.description);
        // Looking the favourite up again by its id must lead back to the same entry.
        assertEquals(saved, store.get(store.findIndexById(saved.id)));
        Intent result = shadowOf(editor).getResultIntent();
        // Result code 2 goes back to the calling screen, together with the formatted saved message
        // in the SaveDialogMessage extra.
        assertEquals(2, shadowOf(editor).getResultCode());
        assertEquals(editor.getString(R.string.INFO_X_HAS_BEEN_SAVED, "The palace"), result.getStringExtra("SaveDialogMessage"));
        edit.pause().stop().destroy();
    }

    @Test
    public void aFavouriteSavedThroughEditInfoIsSuggestedAndPickingItShowsThePlace() throws Exception {
        edit(showInfo(at("Uppsala Cathedral", new GeoPoint(59.8581f, 17.6329f))), R.string.BUTTON_ADD_TO_FAVOURITES,
                "Domkyrkan");
        // The suggestion query uses the lower-case domkyrkan while the name was saved as
        // Domkyrkan, so the provider must match regardless of case.
        Cursor c = Robolectric.setupContentProvider(PoiProvider.class, PoiProvider.authority).query(Uri.withAppendedPath(
                PoiProvider.contentUri, SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[] {"domkyrkan"}, null);
        // Moves to the first suggestion row; columns 4 and 6 then give the intent action and data
        // string that the search box would send.
        c.moveToFirst();
        // What the search box sends for the suggestion picked: its action and data.
        open(DestinationSelectActivity.class, new Intent(c.getString(4), Uri.parse(c.getString(6)),
                RuntimeEnvironment.getApplication(), DestinationSelectActivity.class));
        assertEquals("Domkyrkan", open(DestinationInfoActivity.class, nextStarted()).getTitle().toString());
    }

    @Test
    public void renamingAFavouriteKeepsItInItsPlace() throws Exception {
        FavouriteStore store = PurchaseController.getFavouriteStore();
        edit(showInfo(at("Vasa Museum", new GeoPoint(59.328f, 18.0915f))), R.string.BUTTON_ADD_TO_FAVOURITES, "Vasa");
        // Count and id are read after the first save, when the new favourite is the last entry.
        int count = store.getFavouriteCount();
        int id = store.get(count - 1).id;
        // The favourites screen shows a copy of the stored favourite.
        edit(showInfo(store.get(count - 1)), R.string.BUTTON_EDIT_INFO, "The Vasa");
        // Same count, same last slot and same id after the rename show the entry was changed where
        // it stood.
        assertEquals(count, store.getFavouriteCount());
        assertEquals("The Vasa", store.get(count - 1).getName());
        assertEquals(id, store.get(count - 1).id);
    }

    @Test
    public void theWeatherOfAPlaceOpensTheForecastForItsPosition() throws Exception {
        Intent query = new Intent(Intent.ACTION_SEARCH);
        query.setClass(RuntimeEnvironment.getApplication(), DestinationSelectActivity.class);
        query.putExtra(SearchManager.QUERY, "cathedral");
        ListView found = (ListView) open(DestinationSelectActivity.class, query).findViewById(android.R.id.list);
        names(found, 1);
        found.performItemClick(null, 0, 0);
        final DestinationInfoActivity info = open(DestinationInfoActivity.class, nextStarted());
        final LinearLayout layout = (LinearLayout) info.findViewById(R.id.destinationInfoInnerLayout);
        // The weather section is found by its header text, since its index in the layout depends
        // on which sections have loaded.
        final String weather = info.getString(R.string.WEATHER_WEATHER);
        // Its header, then the row with the weather image, once the image has come.
        final int[] header = new int[1];
        await(new Condition() {
            public boolean holds() {
                for (header[0] = 0; header[0] < layout.getChildCount(); header[0]++) {
                    TextView t = (TextView) layout.getChildAt(header[0]).findViewById(R.id.headerTextView);
                    if (t != null && weather.equals(t.getText().toString())) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The row after the weather header holds the weather image, and clicking it starts the
        // forecast screen.
        layout.getChildAt(header[0] + 1).performClick();

        Intent forecastIntent = nextStarted();
        float[] position = forecastIntent.getFloatArrayExtra("position");
        // The latitude in the forecast intent must match Uppsala Cathedral's, 59.8581, within
        // 1e-4.
        assertEquals(59.8581f, position[0], 1e-4f);
        final ShowWeatherActivity forecast = open(ShowWeatherActivity.class, forecastIntent);
        final LinearLayout days = (LinearLayout) forecast.findViewById(R.id.forecast);
        // The forecast days arrive asynchronously; the test waits until exactly five day rows are
        // in the layout.
        await(new Condition() {
            public boolean holds() {
                return days.getChildCount() == 5;
            }
        });
        assertEquals("Weather near Uppsala Cathedral", forecast.getTitle().toString());
        String today = ((TextView) days.getChildAt(0).findViewById(R.id.headerTextView)).getText().toString();
        // The header of the first day must end with °C; the text itself is passed as the failure
        // message.
        assertTrue(today, today.endsWith("\u00b0C"));
    }
}
