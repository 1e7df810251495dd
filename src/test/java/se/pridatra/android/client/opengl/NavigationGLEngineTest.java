/*
 * Drives a NavigationGLEngine, sized 480x800, through a GLSurfaceViewTouch against a server that
 * setUp starts and tearDown stops, and checks the engine's layers and tile maps instead of pixels.
 * setUp fixes the settings the engine reads before it is built, so every test opens on the same
 * view: no car following, no favourites, a fixed scale and the last centre at STATION. The tests
 * move time forward themselves by calling onDrawFrame and idling the main looper, mostly through
 * frames, until a condition holds. Touches go through the view's dispatchTouchEvent, so the engine
 * gets them the way the platform would deliver them.
 */
package se.pridatra.android.client.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.initializeRegistered;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Callable;

import android.app.Activity;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import org.microemu.android.se.pridatra.lp.Navigation.R;
import se.pridatra.android.client.activity.DestinationInfoActivity;
import se.pridatra.android.client.activity.MyWisepilotActivity;
import se.pridatra.android.client.activity.ShowMapActivity;
import se.pridatra.android.client.opengl.overlay.GlTile;
import se.pridatra.android.client.activity.TrafficDetailsActivity;
import se.pridatra.android.client.opengl.overlay.Polyline;
import se.pridatra.android.client.opengl.overlay.Segment;
import se.pridatra.android.client.opengl.overlay.TileEntry;
import se.pridatra.android.client.opengl.transform.Position;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.ItemList;
import se.pridatra.route.PositionFix;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.route.FavouriteStore;
import se.pridatra.sound.route.traffic.Disruption;

/** The map against the stand-in server: its state is what GL would draw. */
@RunWith(RobolectricTestRunner.class)
public class NavigationGLEngineTest {
    /**
     * Two fixed points that serve as the start centre, as popup targets and as the ends of a
     * route.
     */
    private static final GeoPoint STATION = new GeoPoint(59.3302f, 18.0583f);
    private static final GeoPoint PALACE = new GeoPoint(59.3269f, 18.0716f);

    private NavigationServer server;
    private Activity activity;
    private NavigationGLEngine engine;
    private GLSurfaceViewTouch view;

    @Before
    public void setUp() throws Exception {
        // The settings object comes from the context that initialize returns, so it must exist
        // before any field below is changed.
        AppSettings settings = AppContext.initialize(RuntimeEnvironment.getApplication()).settings;
        Logger.init(RuntimeEnvironment.getApplication());
        // The server is started before the engine exists, so the tile requests of the first frames
        // can be answered.
        server = startServer();
        settings.followCar = false;
        // the favourites the other tests leave in the store stay off this map but in their own test
        settings.showFavourites = false;
        settings.scalePercent = 409600;
        // The last centre is set before the engine is constructed, so the first view opens on
        // STATION without a setCenter call.
        settings.lastCenterX = STATION.getX();
        settings.lastCenterY = STATION.getY();
        // A plain Activity gives the engine and the view a context without starting any screen of
        // the app.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        engine = new NavigationGLEngine(activity);
        view = new GLSurfaceViewTouch(activity, null);
        view.setEngine(engine);
        // The 480x800 size decides how many tile keys become active.
        engine.setSize(480, 800);
    }

    private void touch(int action, float x, float y) {
        // Down time, event time and meta state are all 0, and each event goes through the view so
        // that its touch handling reaches the engine.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    /**
     * A down and an up at one point with no move in between, then one frame so the engine acts on
     * the tap, then 200 ms of main-looper time so that posted popup work runs.
     */
    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        engine.onDrawFrame(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    /** Draws frames, letting replies come in, until done. */
    private void frames(Callable<Boolean> done) throws Exception {
        // The 20 s deadline stops the loop; the final assert then fails with the condition still
        // false instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!done.call() && System.currentTimeMillis() < end) {
            engine.onDrawFrame(null);
            // Runs what the replies posted to the main thread before the next frame is drawn.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue(done.call());
    }

    /**
     * True only when at least one key is active, the attached count equals the active count and no
     * new tile is pending; only counts are compared, so the tests check the keys themselves.
     */
    private boolean allAttached() {
        return !engine.activeKeys.isEmpty() && engine.attachedTiles.size() == engine.activeKeys.size()
                && engine.newTiles.size() == 0;
    }

    private Map<String, TileEntry> attached() {
        Map<String, TileEntry> tiles = new HashMap<String, TileEntry>();
        // getItems yields plain Objects, so each one is cast to TileEntry and stored under its own
        // key.
        for (Object o : engine.attachedTiles.getItems()) {
            tiles.put(((TileEntry) o).getKey(), (TileEntry) o);
        }
        return tiles;
    }

    @Test
    public void theViewsTilesAreAttachedAndAPanSwapsThoseOutOfView() throws Exception {
        frames(this::allAttached);
        Map<String, TileEntry> before = attached();
        // 480x800 pixels at 256 a tile: 3 or 4 columns, 4 or 5 rows.
        assertTrue(before.size() >= 12);
        assertEquals(engine.activeKeys.keySet(), before.keySet());

        // The drag runs from x=400 to x=-112, 512 pixels to the left, which is two 256-pixel
        // tiles, so some columns leave the view while others stay.
        touch(MotionEvent.ACTION_DOWN, 400, 300);
        touch(MotionEvent.ACTION_MOVE, 150, 300);
        touch(MotionEvent.ACTION_MOVE, -112, 300);
        touch(MotionEvent.ACTION_UP, -112, 300);
        // allAttached alone already holds with the old tiles, so the wait also requires a
        // different key set.
        frames(() -> allAttached() && !attached().keySet().equals(before.keySet()));
        Map<String, TileEntry> after = attached();
        assertEquals(engine.activeKeys.keySet(), after.keySet());
        int kept = 0;
        for (String key : before.keySet()) {
            if (after.containsKey(key)) {
                // A tile still in view is the same one, not asked for again.
                assertSame(before.get(key), after.get(key));
                kept++;
            }
        }
        // Some tiles but not all survive the pan: greater than zero, less than before.
        assertTrue(kept > 0 && kept < before.size());

        engine.zoomIn();
        // Right after zoomIn the old tiles may still count as all attached, so the wait also
        // requires the new zoom value; each tile's scale then shows that none from the old zoom
        // remains.
        frames(() -> allAttached() && engine.zoom == 8192f);
        for (TileEntry tile : attached().values()) {
            assertEquals(8192f, tile.getTile().tile.scale, 0f);
        }
    }

    @Test
    public void aTapOnADestinationListsItInThePopup() throws Exception {
        MapPopupView popup = new MapPopupView(activity, null);
        // Selections made by taps are listed in this popup.
        engine.setPopupView(popup);
        Destination place = new Destination((byte) 3, "Central Station", null, STATION);
        // This destination lies far from the tapped spot, so the popup must list only the station.
        Destination far = new Destination((byte) 3, "Far away", null, new GeoPoint(59.5f, 18.3f));
        ItemList list = new ItemList();
        list.destinations.add(place);
        list.destinations.add(far);
        engine.showItems(list);
        // showItems fills the destination layer asynchronously, so the wait is for both items.
        frames(() -> engine.destinationLayer.size() == 2);

        // Centres on the station and draws, so the tap near the middle of the 480x800 view falls
        // on it.
        engine.setCenter(STATION);
        engine.onDrawFrame(null);
        tap(250, 405);

        assertEquals(1, engine.selectedItems.size());
        assertSame(place, engine.selectedItems.get(0));
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals(1, popup.getAdapter().getCount());
        View row = popup.getAdapter().getView(0, null, popup);
        assertEquals("Central Station", ((TextView) row.findViewById(R.id.text1)).getText().toString());
        // its text opens the place's info screen
        row.findViewById(R.id.listTextWrapper).performClick();
        // The click started an activity, and the next started intent names the info screen.
        assertEquals(DestinationInfoActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // A tap in the corner, away from any item, hides the popup.
        tap(10, 10);
        assertFalse(popup.getVisibility() == View.VISIBLE);

        // Your own position: its address is asked for, and replaces the pending text.
        PositionFix before = AppContext.getInstance().positionManager.position;
        AppContext.getInstance().positionManager.position = new PositionFix(PALACE.lat, PALACE.lon, 0);
        engine.setCenter(PALACE);
        engine.onDrawFrame(null);
        // Down and up are sent directly instead of through tap, so the popup can be checked before
        // the looper runs and before the address reply comes in.
        touch(MotionEvent.ACTION_DOWN, 250, 405);
        touch(MotionEvent.ACTION_UP, 250, 405);
        engine.onDrawFrame(null);
        engine.showPopup();
        assertEquals(activity.getString(R.string.PROGRESSPOPUP_GETTING_ADDRESS), ownPosition(popup, R.id.text1));
        // Waits for the server's address to fill the second text; the first text then changes from
        // the pending message to the "you are near" prefix.
        frames(() -> "Slottsbacken 1, 111 30 Stockholm".equals(ownPosition(popup, R.id.text2)));
        assertEquals(activity.getString(R.string.GENERAL_YOU_ARE_NEAR), ownPosition(popup, R.id.text1));
        // Restores the position that the rest of the suite sees.
        AppContext.getInstance().positionManager.position = before;
    }

    /**
     * Reads one TextView from the container inside row 0 of the popup, where the own-position row
     * keeps its two texts.
     */
    private static String ownPosition(MapPopupView popup, int text) {
        View row = popup.getAdapter().getView(0, null, popup).findViewById(R.id.smallLargeTextContainer);
        return ((TextView) row.findViewById(text)).getText().toString();
    }

    @Test
    public void aTrafficEventTappedOnTheMapShowsItsDetails() throws Exception {
        initializeRegistered();
        MapPopupView popup = new MapPopupView(activity, null);
        engine.setPopupView(popup);
        AppSettings settings = AppSettings.getInstance();
        // Both flags are needed for the disruption layer here; they are reset at the end of the
        // test.
        settings.mapLayerEnabled = true;
        settings.trafficAvailable = true;
        // no route: the road works on Vasagatan are area traffic
        AppContext.getInstance().navigationState.setGuidanceActive(false);
        // refresh makes the engine ask again with the changed settings.
        engine.refresh();
        // The server has two disruptions in this area.
        frames(() -> engine.disruptionLayer.size() == 2);
        engine.setCenter(new GeoPoint(59.332f, 18.061f));
        engine.onDrawFrame(null);
        // Tapping the event lists it; clicking its row starts the details screen, which is then
        // built from that very intent.
        tap(250, 405);

        popup.getAdapter().getView(0, null, popup).findViewById(R.id.listTextWrapper).performClick();
        TrafficDetailsActivity details = Robolectric
                .buildActivity(TrafficDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).create().get();
        // A details screen that is not finishing has found its event, and its title shows it.
        assertFalse(details.isFinishing());
        assertEquals("Road works", ((TextView) details.findViewById(R.id.traffic_details_title)).getText().toString());
        settings.mapLayerEnabled = settings.trafficAvailable = false;
    }

    @Test
    public void theFavouritesLayerShowsTheStoresFavouritesAgainAfterARefresh() throws Exception {
        FavouriteStore store = PurchaseController.getFavouriteStore();
        Destination station = new Destination((byte) 3, "Central Station", null, STATION);
        Destination palace = new Destination((byte) 3, "Palace", null, PALACE);
        // Overrides setUp, which turns favourites off.
        AppSettings.getInstance().showFavourites = true;
        engine.refresh();
        try {
            store.add(station);
            // Waits for the layer to hold the first favourite.
            frames(() -> engine.favouriteLayer.size() == 1);
            store.add(palace);
            // The second favourite is added and refresh is called, so the layer is rebuilt from
            // the store with both.
            engine.refresh();
            frames(() -> engine.favouriteLayer.size() == 2);
        } finally {
            // the store outlives the test
            store.remove(station);
            store.remove(palace);
        }
    }

    @Test
    public void aRouteShowsAsAPolylineThroughItsPoints() throws Exception {
        final NavigationState navigation = AppContext.getInstance().navigationState;
        Vector<Destination> stops = new Vector<Destination>();
        stops.add(new Destination((byte) 1, "Palace", null, PALACE));
        // Asks for a route from STATION to the single stop PALACE.
        navigation.createRouteRequest(STATION, stops, 0, false, null, false, false, 1, false);
        // Waits until loading has ended and a route is present.
        frames(() -> !navigation.isLoading() && navigation.getRoute() != null);

        engine.showRoute();
        // showRoute puts the line in the route layer under the name "Main Route".
        frames(() -> engine.routeLayer.find("Main Route") != null);
        Segment line = (Segment) ((Polyline) engine.routeLayer.find("Main Route")).getItems().get(0);
        // project maps each point to map coordinates; the segment's position is its start, and its
        // vertices are relative to it, so the last x,y pair must be end minus start.
        Position start = new Position().project(STATION), end = new Position().project(PALACE);
        assertEquals(start.x, line.getPosition().x, 1e-3f);
        assertEquals(start.y, line.getPosition().y, 1e-3f);
        assertEquals(end.x - start.x, line.vertices[line.vertices.length - 2], 1e-3f);
        assertEquals(end.y - start.y, line.vertices[line.vertices.length - 1], 1e-3f);
    }

    /** Traffic is sold: the home map asks for the area's traffic once the account screen has heard the account paid. */
    @Test
    public void theHomeMapPlacesTheAreasTrafficOnlyOnceTheAccountHasPaid() throws Exception {
        initializeRegistered();
        // Before payment, traffic is off.
        assertFalse(AppSettings.getInstance().isTrafficAvailable());
        // The server marks the account as paid; only the account screen built next learns of it,
        // and await holds until the settings say traffic is available.
        server.setPaid(AppContext.getInstance().account.accountId, true);
        Robolectric.buildActivity(MyWisepilotActivity.class).setup();
        await(() -> AppSettings.getInstance().isTrafficAvailable());

        // The map screen's own engine replaces the one from setUp and is given the same size, so
        // that it has active tiles to request traffic for.
        engine = Robolectric.buildActivity(ShowMapActivity.class).setup().get().mapController;
        engine.setSize(480, 800);
        try {
            frames(() -> engine.disruptionLayer.size() == 2);
            // The first item of the disruption layer wraps the road works event.
            assertEquals("Road works", ((Disruption) ((GlTile) engine.disruptionLayer.getItems().get(0)).getItem()).title);
        } finally {
            // the settings outlive the test
            AppSettings.getInstance().trafficAvailable = false;
        }
    }
}
