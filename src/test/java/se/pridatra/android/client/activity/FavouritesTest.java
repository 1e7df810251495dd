/*
 * Drives the app's screens with Robolectric. Each test runs against a NavigationServer started
 * fresh for it, after ScreenTestSupport has registered a new account. setUp also sets a known
 * current position and empties the app-wide favourite store. tearDown ends every screen opened
 * through open before it stops the server. The helpers answer the latest AlertDialog and tap list
 * rows and their button row, idling the main looper after each tap so the work it posts runs
 * before the test checks. Asynchronous replies are awaited through ScreenTestSupport.await, which
 * fails with "timed out" after 20 seconds.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.initializeRegistered;
import static se.pridatra.android.client.ScreenTestSupport.nextStarted;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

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
import se.pridatra.android.client.hybrid.HybridMapHelper;
import se.pridatra.android.client.hybrid.HybridMapListener;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.data.loading.LoadingManager;
import se.pridatra.route.Address;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.MapData;
import se.pridatra.route.PositionFix;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.route.FavouriteStore;
import se.pridatra.sound.route.TripRecord;

/** Favourites, trips, public transport and maps, as a user would use them, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {
    private NavigationServer server;
    /**
     * Every controller made by open is kept here, so that tearDown can take each screen through
     * pause, stop and destroy.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /** Waits for the result of a request sent with into(done). */
    private static Object result(final Object[] done) throws InterruptedException {
        // Polls until a listener from into has stored something; the 20-second limit of
        // ScreenTestSupport.await applies.
        await(new Condition() {
            public boolean holds() {
                return done[0] != null;
            }
        });
        return done[0];
    }

    /**
     * Both callbacks write the same slot. A status report, boxed as a Byte, ends result's wait
     * just as a finished result does.
     */
    private static RequestListener into(final Object[] done) {
        return new RequestListener() {
            public void onRequestFinished(BillingHelper r, int code, Object result) {
                done[0] = result;
            }

            public void onRequestStatus(BillingHelper r, int code, byte status, Object data) {
                done[0] = status;
            }
        };
    }

    @Before
    public void setUp() throws Exception {
        server = startServer();
        initializeRegistered();
        // A fixed current position in central Stockholm, which the public transport search below
        // starts from.
        AppContext.getInstance().positionManager.position = new PositionFix(59.3302f, 18.0583f, 0);
        // The store is the app's one, kept from an earlier test.
        FavouriteStore store = PurchaseController.getFavouriteStore();
        // Walks a copy of the folder list, so removing folders does not change the collection
        // being walked.
        for (String folder : new Vector<String>(store.getFolders())) {
            store.removeFolder(folder);
        }
        // Removes index 0 until the count reaches 0, since every removal shifts the rest down.
        while (store.getFavouriteCount() > 0) {
            store.remove(store.getFavourite(0));
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // Screens end before the server stops, so none of them is still running against it.
            screen.pause().stop().destroy();
        }
        stopServer(server);
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(screen, intent);
        screens.add(c);
        // setup takes the activity through create, start and resume to a visible screen.
        return c.setup().get();
    }

    private static Intent intent(Class<?> screen) {
        return new Intent(RuntimeEnvironment.getApplication(), screen);
    }

    private static void chooseInLatestDialog(int item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(item);
        // Idling runs the work the click posts, such as the next dialog, before the caller reads
        // it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void answerLatestDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        // This assumes the dialog's view is an EditText, as the folder-name prompt's is.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a row, then the button row under it. */
    private static void pressRowButton(ListView list, int row) {
        list.performItemClick(null, row, 0);
        // A fresh row view is built from the adapter rather than taken from the list. Its button
        // is clicked after the item click, so the handler acts on the row just tapped.
        View view = list.getAdapter().getView(row, null, list);
        view.findViewById(R.id.buttonLayout1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int rowOf(ListView list, String title) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Rows are FolderItems or FavouritesItems; any other item type would fail the cast.
            String t = item instanceof FolderItem ? ((FolderItem) item).getTitle() : ((FavouritesItem) item).getTitle();
            if (title.equals(t)) {
                return i;
            }
        }
        // A missing title fails the test here instead of giving a wrong row index.
        throw new AssertionError("no row " + title);
    }

    private FavouritesActivity favouritesInFolder(String name) {
        // The store must already hold "Vasa Museum", or rowOf fails. The folder is made through
        // the add-folder menu, then edit mode offers the move.
        FavouritesActivity top = open(FavouritesActivity.class, intent(FavouritesActivity.class));
        shadowOf(top).clickMenuItem(R.id.menu_item_add_folder);
        answerLatestDialog(name);
        shadowOf(top).clickMenuItem(R.id.menu_item_edit);
        ListView list = (ListView) top.findViewById(android.R.id.list);
        pressRowButton(list, rowOf(list, "Vasa Museum"));
        chooseInLatestDialog(0); // move
        chooseInLatestDialog(1); // the first user folder
        return top;
    }

    @Test
    public void aFavouriteSavedInAFolderIsThereAfterARestartAndPickingItReturnsItToTheAskingScreen() throws Exception {
        Destination vasa = new Destination((byte) 4, "Vasa Museum", new Address(), new GeoPoint(59.328f, 18.0915f));
        // The favourite is put straight into the store before any screen opens, so the favourites
        // list shows it.
        PurchaseController.getFavouriteStore().add(vasa);
        favouritesInFolder("Museums");

        // The store as the app finds it at its next start.
        FavouriteStore restarted = new FavouriteStore();
        // The store read anew holds exactly one folder, and the favourite records it.
        assertEquals("[Museums]", restarted.getFolders().toString());
        assertEquals("Museums", restarted.getFavourite(0).folder);

        // The public transport screen asks for its destination among the favourites.
        PublicTransportFindActivity asking = open(PublicTransportFindActivity.class, intent(PublicTransportFindActivity.class));
        asking.findViewById(R.id.publictransport_to).performClick();
        // Item 4 of the destination dialog is expected to start the favourites screen. Its intent
        // is kept so it can be passed back as the request in receiveResult.
        chooseInLatestDialog(4);
        Intent toFavourites = nextStarted();
        FavouritesActivity top = open(FavouritesActivity.class, toFavourites);
        ListView list = (ListView) top.findViewById(android.R.id.list);
        list.performItemClick(null, rowOf(list, "Museums"), 0);
        // Tapping a folder row starts another FavouritesActivity that lists that folder.
        FavouritesActivity folder = open(FavouritesActivity.class, nextStarted());
        // Row 0 is Vasa Museum, the only favourite in the folder.
        pressRowButton((ListView) folder.findViewById(android.R.id.list), 0);

        assertTrue(folder.isFinishing());
        // The folder screen's result goes straight back to the asking screen, answering the
        // request that opened the top favourites screen.
        shadowOf(asking).receiveResult(toFavourites, Activity.RESULT_OK, shadowOf(folder).getResultIntent());
        assertEquals("Vasa Museum", ((Button) asking.findViewById(R.id.publictransport_to)).getText().toString());
    }

    @Test
    public void deletingAFolderDeletesItsFavourites() throws Exception {
        FavouriteStore store = PurchaseController.getFavouriteStore();
        store.add(new Destination((byte) 4, "Vasa Museum", new Address(), new GeoPoint(59.328f, 18.0915f)));
        store.add(new Destination((byte) 4, "City Hall", new Address(), new GeoPoint(59.3274f, 18.0545f)));
        FavouritesActivity top = favouritesInFolder("Museums");

        ListView list = (ListView) top.findViewById(android.R.id.list);
        pressRowButton(list, rowOf(list, "Museums"));
        chooseInLatestDialog(1); // delete

        assertTrue(store.getFolders().isEmpty());
        // Only Vasa Museum was moved into the folder, so City Hall is the one favourite left.
        assertEquals(1, store.getFavouriteCount());
        assertEquals("City Hall", store.getFavourite(0).name);
    }

    @Test
    public void aRowOnceShownForTheDimmedTripsFolderIsPlainForTheNextFolder() throws Exception {
        FavouritesActivity top = open(FavouritesActivity.class, intent(FavouritesActivity.class));
        shadowOf(top).clickMenuItem(R.id.menu_item_edit);
        ListView list = (ListView) top.findViewById(android.R.id.list);
        int trips = 0;
        // Every row up to the first FolderItem of type 3 must be a FolderItem; that row is taken
        // as the trips folder.
        while (((FolderItem) list.getAdapter().getItem(trips)).type != 3) {
            trips++;
        }
        // the trips row scrolls away and its view shows the next folder, my maps
        View row = list.getAdapter().getView(trips, null, list);
        // The trips row's view is handed back as convertView for the next row. The adapter is
        // expected to reset it to full opacity and not clickable.
        row = list.getAdapter().getView(trips + 1, row, list);
        assertEquals(1.0f, row.getAlpha(), 0);
        assertFalse(row.isClickable());
    }

    @Test
    public void theTripsComeFromTheServerAndADeletedTripLeavesTheList() throws Exception {
        for (int i = 0; i < 2; i++) {
            TripRecord trip = new TripRecord();
            trip.fixes.add(new PositionFix(59.3302f, 18.0583f, 0));
            // i / 100f moves the second trip's end 0.01 degrees north, so the two trips differ.
            trip.fixes.add(new PositionFix(59.328f + i / 100f, 18.0915f, 0));
            Object[] done = new Object[1];
            BillingHelper.sendTripReport(trip, into(done));
            // Each report is answered before the next one is sent.
            result(done);
        }
        MyTripsActivity trips = open(MyTripsActivity.class, intent(MyTripsActivity.class));
        final ListView list = (ListView) trips.findViewById(android.R.id.list);
        // The list fills from the server's reply, so the test waits for both trips.
        await(new Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 2;
            }
        });

        list.performItemClick(null, 0, 0);
        TripReportDetailActivity detail = open(TripReportDetailActivity.class, nextStarted());
        await(new Condition() {
            // The report must be loaded before the delete menu can act on it.
            public boolean holds() {
                return detail.tripReport != null;
            }
        });
        shadowOf(detail).clickMenuItem(R.id.menu_item_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The trips list, still open underneath, is expected to drop the deleted trip.
        await(new Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 1;
            }
        });
    }

    @Test
    public void aTripsDetailsTellWhenItWasDrivenAndHowFast() throws Exception {
        // from the station to the palace, a fix every 30 s from 8:00 on
        long start = LocalDate.now().atTime(8, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        TripRecord trip = new TripRecord();
        for (int i = 0; i < 3; i++) {
            // Each step moves -0.00165 in latitude and +0.00665 in longitude. Positions at 0, 30
            // and 60 s after 08:00 give 8:00 to 8:01, and 840 m over 60 s is 14 m/s, 50.4 km/h,
            // shown as 50.
            PositionFix fix = new PositionFix(59.3302f - i * 0.00165f, 18.0583f + i * 0.00665f, 0);
            fix.timestamp = start + i * 30000;
            trip.fixes.add(fix);
        }
        Object[] done = new Object[1];
        BillingHelper.sendTripReport(trip, into(done));
        Intent shown = intent(TripReportDetailActivity.class);
        // The reply to sendTripReport is expected to be the new trip's id as an Integer, which
        // opens its details.
        shown.putExtra("TripId", (Integer) result(done));
        TripReportDetailActivity detail = open(TripReportDetailActivity.class, shown);
        final TextView time = (TextView) detail.findViewById(R.id.tripreport_details_time_text);
        await(new Condition() {
            public boolean holds() {
                // The details load after the screen opens, so the test waits for the time text.
                return time.getText().length() > 0;
            }
        });
        assertEquals("8:00-8:01(1 min)", time.getText().toString());
        // 840 m in a minute
        assertEquals("50 km/h", ((TextView) detail.findViewById(R.id.tripreport_details_speed_text)).getText().toString());
    }

    @Test
    public void aPublicTransportSearchFromTheCurrentPositionListsTheServersTrips() throws Exception {
        Intent i = intent(PublicTransportFindActivity.class);
        // The destination is registered in ObjectRegistry, and only its id travels in the intent.
        i.putExtra("toDestinationId", ObjectRegistry.register(
                new Destination((byte) 1, "Liseberg", new Address(), new GeoPoint(57.6951f, 11.9925f))));
        PublicTransportFindActivity find = open(PublicTransportFindActivity.class, i);
        find.findViewById(R.id.publictransport_search).performClick();
        final ListView list = (ListView) find.findViewById(android.R.id.list);
        await(new Condition() {
            public boolean holds() {
                // The server's search is expected to give three trips.
                return list.getAdapter().getCount() == 3;
            }
        });
        assertTrue(list.getItemAtPosition(0).toString().endsWith("Start - Destination"));

        list.performItemClick(null, 0, 0);
        PublicTransportDetailsActivity details = open(PublicTransportDetailsActivity.class, nextStarted());
        // The header, then walk, ride from the station nearest the start to the one nearest the end, walk.
        ListView legs = (ListView) details.findViewById(android.R.id.list);
        // 4 rows are the header, a walk, a ride and a walk.
        assertEquals(4, legs.getAdapter().getCount());

        // A trip whose route could not be stored in the intent closes its details instead.
        assertTrue(open(PublicTransportDetailsActivity.class, intent(PublicTransportDetailsActivity.class)).isFinishing());
    }

    @Test
    public void publicTransportFromTheDrawerAsksForADestinationBeforeSearching() throws Exception {
        // The drawer, with public transport offered at registration, shows while no guidance runs
        // (kept from an earlier test).
        AppContext.getInstance().navigationState.setGuidanceActive(false);
        // The drawer list is taken as the first child of the first child of slidingMenu.
        ListView menu = (ListView) ((ViewGroup) ((ViewGroup) open(FavouritesActivity.class,
                intent(FavouritesActivity.class)).slidingMenu).getChildAt(0)).getChildAt(0);
        int row = 0;
        // Row ids in the drawer are string resource ids, so the public transport row is found by
        // its label's id.
        while (menu.getAdapter().getItemId(row) != R.string.BUTTON_PUBLIC_TRANSPORT) {
            row++;
        }
        menu.performItemClick(menu.getAdapter().getView(row, null, menu), row, R.string.BUTTON_PUBLIC_TRANSPORT);
        PublicTransportFindActivity find = open(PublicTransportFindActivity.class, nextStarted());
        int remembered = AppSettings.getInstance().oldToSearches.size();
        find.findViewById(R.id.publictransport_search).performClick();
        assertEquals(find.getString(R.string.PUBLIC_TRANSPORT_PLEASE_SELECT_A_DESTINATION),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A search without a destination shows the alert and adds nothing to the remembered
        // destinations.
        assertEquals(remembered, AppSettings.getInstance().oldToSearches.size());
    }

    @Test
    public void aMapPartitionDownloadsFromTheServerAndBecomesAvailable() throws Exception {
        MyMapsActivity maps = open(MyMapsActivity.class, intent(MyMapsActivity.class));
        // The view argument is not needed here; the call starts the map selection screen.
        maps.onClickGetMaps(null);
        MyMapsSelectActivity select = open(MyMapsSelectActivity.class, nextStarted());
        final ListView list = (ListView) select.findViewById(android.R.id.list);
        await(new Condition() {
            public boolean holds() {
                // The server offers two maps.
                return list.getAdapter().getCount() == 2;
            }
        });
        // The checkbox of a freshly built first row is ticked, then button1 starts the download.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox1).performClick();
        select.findViewById(R.id.button1).performClick();

        await(new Condition() {
            public boolean holds() {
                // Done once stockholm is loaded and no download is running.
                return HybridMapHelper.isLoaded("stockholm") && !HybridMapHelper.isDownloading();
            }
        });
        assertTrue(LoadingManager.getInstance().isAlternativeMapAvailable());
        // Only the first map was chosen, so gothenburg stays unloaded.
        assertFalse(HybridMapHelper.isLoaded("gothenburg"));
    }

    @Test
    public void aCancelledDownloadLeavesTheMapUnavailable() throws Exception {
        final HybridMapHelper helper = new HybridMapHelper();
        // The map list must be loaded before getMapList can give a map to download.
        await(new Condition() {
            public boolean holds() {
                return helper.isMapListLoaded();
            }
        });
        // An array lets the anonymous listener set the flag that the wait reads.
        final boolean[] ended = new boolean[1];
        helper.setListener(new HybridMapListener() {
            public void onHybridRequestError(BillingHelper request, int code, byte type, Object data) {
            }

            public void onMapListLoaded(MapData[] maps) {
            }

            public void onDownloadStarted() {
            }

            // Both a completed download and a map error end the wait; the test then expects the
            // map not to be loaded either way.
            public void onDownloadCompleted() {
                ended[0] = true;
            }

            public void onDownloadProgress(MapData map, long downloadedBytes, long totalSize) {
                // The user cancels as the download starts.
                HybridMapHelper.cancelDownload();
            }

            public void onMapError(int code, Exception e, String text) {
                ended[0] = true;
            }
        });
        Vector<MapData> chosen = new Vector<MapData>();
        // The first map, stockholm, is the only one requested.
        chosen.add(helper.getMapList()[0]);
        helper.downloadMaps(chosen);
        await(new Condition() {
            public boolean holds() {
                return ended[0];
            }
        });
        assertFalse(HybridMapHelper.isLoaded("stockholm"));
        assertFalse(LoadingManager.getInstance().isAlternativeMapAvailable());
    }
}
