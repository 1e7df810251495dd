/*
 * Robolectric tests that drive the app's screens end to end against a local NavigationServer,
 * feeding GPS fixes through the shadowed LocationManager and reading spoken prompts back from the
 * log. setUp resets the app-wide singletons, because they keep their state from one test to the
 * next, and then opens a travel plan screen so that a location tracker is running before any fix
 * is sent. Each test then follows the same order: mark the account as paid, drive to a start
 * point, request a route, open screens and check what they show. open records every activity
 * controller in screens, and tearDown takes each one down before the server stops.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.initializeRegistered;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowLog;

import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.sound.AndroidSoundPlayer;
import se.pridatra.android.client.widget.TrafficFlowItem;
import se.pridatra.map.TextUtil;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.MapLayer;
import se.pridatra.route.PositionFix;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.ClientCapabilities;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.PositionManager;
import se.pridatra.sound.Sound;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.route.plan.Route;

/**
 * Guidance as a user meets it: an account on the stand-in server, positions from the platform's
 * location service, a route asked for through the navigation and followed on the guidance screen.
 */
@RunWith(RobolectricTestRunner.class)
public class GuidanceTest {
    /**
     * Fixed points in central Stockholm, in degrees of latitude and longitude, used as start
     * points, stops and fixes along the routes.
     */
    private static final GeoPoint STATION = new GeoPoint(59.3302f, 18.0583f);
    private static final GeoPoint PALACE = new GeoPoint(59.3269f, 18.0716f);
    private static final GeoPoint VASA = new GeoPoint(59.3280f, 18.0915f);
    private static final GeoPoint CAFE = new GeoPoint(59.3156f, 18.0719f);

    private NavigationServer server;
    private String accountId;
    private NavigationState navigation;
    private ActivityController<TravelPlanActivity> startScreen;
    /**
     * Every controller opened through open, kept so tearDown can pause, stop and destroy each one
     * in the order it was opened.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        server = startServer();
        initializeRegistered();
        // Read only after initializeRegistered, so it belongs to the account registered for this
        // test; the tests use it to mark that account as paid on the server.
        accountId = AppContext.getInstance().account.accountId;
        AppSettings settings = AppSettings.getInstance();
        settings.saveTrips = true;
        settings.muted = false;
        // a Swedish user: Sound speaks the Swedish clips
        new Sound(new ClientCapabilities("sv"));
        AppConfig.debug = true;
        // the app's singletons outlive a test: no route, no trip, a tracker on this test's service
        navigation = AppContext.getInstance().navigationState;
        navigation.setGuidanceActive(false);
        AppContext.getInstance().positionManager.stopTrip(false);
        AppContext.getInstance().positionManager.clearTripRecord();
        DetourController.getInstance().setHandler(null);
        BaseActivity.locationTracker = null;
        // The provider is enabled before the first screen opens, because opening a screen starts
        // the tracker that listens to it.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // any screen starts the location tracker; the travel plan is one that opens without a route
        startScreen = open(Robolectric.buildActivity(TravelPlanActivity.class));
    }

    /**
     * Generic so callers get back the same controller type they passed in. The controller is
     * recorded before setup runs.
     */
    private <T extends ActivityController<?>> T open(T screen) {
        screens.add(screen);
        screen.setup();
        return screen;
    }

    @After
    public void tearDown() {
        for (ActivityController<?> screen : screens) {
            // The full lifecycle is run down so that no screen keeps a listener on the location
            // service or the singletons into the next test.
            screen.pause().stop().destroy();
        }
        stopServer(server);
        AppConfig.debug = false;
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** Runs the main looper until the slot is filled by a server reply. */
    private static void waitFor(final Object[] slot) throws InterruptedException {
        // The result goes into a one-element array because the listener is an anonymous class and
        // cannot assign to a local variable.
        await(new Condition() {
            public boolean holds() {
                return slot[0] != null;
            }
        });
    }

    /** Runs the main looper until no route request is under way. */
    private void settle() throws InterruptedException {
        await(new Condition() {
            public boolean holds() {
                return !navigation.isLoading();
            }
        });
        // Once loading has ended, idling the main looper runs any UI work posted by the reply
        // before the assertion and the test's checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(navigation.isLoading());
    }

    /** A fix from the GPS a second after the last, as the platform's location service reports it. */
    private void driveTo(GeoPoint p) {
        // Moving the main looper's clock on by a second first makes each fix one second newer than
        // the last, and runs any timers that fall due in that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(p.lat);
        l.setLongitude(p.lon);
        // 13.9 m/s is 50.04 km/h; the first test expects the speed field to show this as "50".
        l.setSpeed(13.9f);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(l);
        // Runs the listeners the simulated fix reached, so guidance has handled it before the
        // caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
        // the playback of the last prompt is over
        ((AndroidSoundPlayer) Logger.soundPlayer).clearPlayingUntil();
    }

    /** The point metres before b on the way from a. */
    private static GeoPoint before(GeoPoint a, GeoPoint b, float metres) {
        // t is the share of the a–b distance that the given metres cover. The point is b + t·(a −
        // b) on plain latitude and longitude, so t = 0 gives b and t = 1 gives a. If metres is
        // larger than the distance, the point lies past a. If a and b are the same point, the
        // float division by zero makes the coordinates NaN.
        float t = metres / a.distanceTo(b);
        return new GeoPoint(b.lat + t * (a.lat - b.lat), b.lon + t * (a.lon - b.lon));
    }

    private static Destination stop(String name, GeoPoint p) {
        return new Destination((byte) 1, name, null, p);
    }

    /** Asks for a route from here through the stops, as the screens do, and waits for it. */
    private void route(boolean viewOnly, Destination... stops) throws InterruptedException {
        // createRouteRequest takes a Vector, so the varargs are copied into one in the same order,
        // which keeps the order of the stops.
        Vector<Destination> v = new Vector<Destination>();
        for (Destination d : stops) {
            v.add(d);
        }
        DetourController.getInstance().start(startScreen.get(),
                navigation.createRouteRequest(null, v, 0, false, null, false, false, viewOnly ? 1 : 0, false));
        settle();
    }

    /** The clip lists the player was asked to play since the last call, one list a prompt. */
    private static List<List<String>> prompts() {
        List<List<String>> prompts = new ArrayList<List<String>>();
        // A "play sound length" entry starts a new prompt. Each "sv/" clip entry after it is added
        // to that prompt with ".mp3" removed, so "sv/sv_in.mp3" becomes "sv/sv_in". Clip entries
        // logged before the first start entry are dropped.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AndroidSoundPlayer")) {
            if (item.msg.startsWith("play sound length")) {
                prompts.add(new ArrayList<String>());
            } else if (item.msg.startsWith("sv/") && !prompts.isEmpty()) {
                prompts.get(prompts.size() - 1).add(item.msg.replace(".mp3", ""));
            }
        }
        // Clearing the log makes the next call return only the prompts played after this one.
        ShadowLog.clear();
        return prompts;
    }

    private GuidanceActivity startGuidance() {
        return open(Robolectric.buildActivity(GuidanceActivity.class)).get();
    }

    private static String shownDistance(GuidanceActivity guidance) {
        return ((TextView) guidance.findViewById(R.id.guidance_distanceString)).getText().toString();
    }

    @Test
    public void drivingAlongTheRouteAnnouncesEachManeuverInOrderAndCountsTheDistanceDown() throws Exception {
        // Turn-by-turn guidance is unlocked for this account; without this, the unpaid test shows
        // that navigation does not start.
        server.setPaid(accountId, true);
        driveTo(STATION);
        route(false, stop("Royal Palace", PALACE), stop("Vasa Museum", VASA));
        GuidanceActivity guidance = startGuidance();
        // Drops the prompts logged while the route was set up, so that said below holds only the
        // prompts played on the drive.
        prompts();

        driveTo(before(STATION, PALACE, 440));
        // At 440 m before the palace, the distance shown is the one TextUtil formats for 440. At
        // 50 m it is the one TextUtil formats for 50.
        assertEquals(TextUtil.formatDistanceRounded(440), shownDistance(guidance));
        driveTo(before(STATION, PALACE, 50));
        assertEquals(TextUtil.formatDistanceRounded(50), shownDistance(guidance));
        TextView speed = (TextView) guidance.findViewById(R.id.speedText);
        assertEquals("50", speed.getText().toString());
        // a fix without a speed, as the network's
        AppContext.getInstance().positionManager.getPosition().speed = -1;
        guidance.updateSpeedDisplay();
        assertEquals("0", speed.getText().toString());
        driveTo(PALACE);
        // Reaching the first of the two stops brings up a dialog whose message is the formatted
        // via message with the stop's name.
        AlertDialog viaReached = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TextUtil.formatMessage(498, "Royal Palace"), shadowOf(viaReached).getMessage().toString());
        driveTo(before(PALACE, VASA, 440));
        driveTo(before(PALACE, VASA, 50));

        // Expected: a prompt at 440 m from the palace, another at 50 m, and the same pair on the
        // way to the Vasa Museum, the last stop. The via dialog at the palace is shown, but the
        // prompt list has no entry for it.
        List<List<String>> said = prompts();
        // in 400 meters bear left; bear left; 400 meters to the destination; you have reached it
        assertEquals("[[sv_in, sv_400, sv_meters, sv_bear, sv_left], [sv_bear, sv_left], "
                + "[sv_400, sv_meters, sv_toDestination], [sv_youHaveReachedYourDestination]]",
                said.toString().replace("sv/", ""));
    }

    @Test
    public void draggingAcrossTheGuidanceViewLeavesThePanelShown() throws Exception {
        server.setPaid(accountId, true);
        driveTo(STATION);
        route(false, stop("Royal Palace", PALACE));
        GuidanceActivity guidance = startGuidance();
        // the notice shown at the start is put away, and the panel shows
        guidance.dismissNotification();
        View view = guidance.findViewById(R.id.guidance_view);
        View panel = guidance.findViewById(R.id.guidance_panel);
        assertEquals(View.VISIBLE, panel.getVisibility());

        // A 200-pixel downward drag, from (100,100) to (100,300) over 100 ms, sent as down, move
        // and up to the map view.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 100, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 300, 0));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.VISIBLE, panel.getVisibility());
    }

    @Test
    public void reachingTheDestinationUploadsTheTripReport() throws Exception {
        server.setPaid(accountId, true);
        driveTo(STATION);
        route(false, stop("Royal Palace", PALACE));
        GuidanceActivity guidance = startGuidance();
        // Fixes at the station, 400 m before the palace and then at the palace itself take
        // guidance through the whole route to its end.
        driveTo(STATION);
        driveTo(before(STATION, PALACE, 400));
        driveTo(PALACE);

        AlertDialog reached = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(guidance.getString(R.string.DRIVEINSTRUCTION_YOUR_DESTINATION_IS_REACHED),
                shadowOf(reached).getMessage().toString());
        // The route must be marked finished before the trip report is requested.
        assertTrue(navigation.getRoute().isFinished());
        // the stand-in numbers the trip after the account (1): it is trip 2
        final Object[] trip = new Object[1];
        Thread.sleep(500);
        // Both callbacks fill the slot, so whichever comes first, the final result or a status
        // update, ends waitFor. The report is then cast to MapLayer.
        BillingHelper.createTripReportRequest(new RequestListener() {
            public void onRequestFinished(BillingHelper r, int code, Object result) {
                trip[0] = result;
            }

            public void onRequestStatus(BillingHelper r, int code, byte status, Object data) {
                trip[0] = data;
            }
        }, 2);
        waitFor(trip);
        MapLayer report = (MapLayer) trip[0];
        assertEquals("Central Station", report.getFromText());
        assertEquals("Royal Palace", report.getToText());
    }

    @Test
    public void leavingTheRouteAsksForANewOneFromWhereTheDeviceIs() throws Exception {
        server.setPaid(accountId, true);
        driveTo(STATION);
        route(false, stop("Vasa Museum", VASA));
        startGuidance();
        GeoPoint offRoute = new GeoPoint(59.3350f, 18.0700f);

        driveTo(offRoute);
        // The off-route fix starts a new route request; settle waits until it has come back.
        settle();

        Route route = navigation.getRoute();
        // The new route starts at the fix where the device left the old route and still ends at
        // the Vasa Museum. The route info no longer reports being off the route.
        assertEquals(offRoute, route.shadePoints[0]);
        assertEquals(VASA, route.endPoint);
        assertFalse(navigation.getRouteInfo().isOffRoute());
    }

    @Test
    public void fixesOffTheRouteWhileTheNewRouteIsOnItsWayLetItArrive() throws Exception {
        server.setPaid(accountId, true);
        driveTo(STATION);
        route(false, stop("Vasa Museum", VASA));
        startGuidance();
        GeoPoint offRoute = new GeoPoint(59.3350f, 18.0700f);
        PositionManager positions = AppContext.getInstance().positionManager;

        // Fixes go straight to the PositionManager with no looper time between them. The second
        // one arrives while the reroute asked for by the first is still loading.
        positions.setFix(new PositionFix(offRoute.lat, offRoute.lon, -1), 0);
        positions.setFix(new PositionFix(59.3355f, 18.0700f, -1), 0);
        settle();

        // The route that arrives still starts at the first off-route fix.
        assertEquals(offRoute, navigation.getRoute().shadePoints[0]);
    }

    @Test
    public void anUnpaidAccountGetsTheNotPurchasedDialogForTurnByTurn() throws Exception {
        driveTo(STATION);
        // The route is requested view-only, so navigation is not active even with the two stops.
        route(true, stop("Royal Palace", PALACE), stop("Vasa Museum", VASA));
        assertFalse(navigation.isNavigating());
        TravelPlanActivity plan = open(Robolectric.buildActivity(TravelPlanActivity.class)).get();

        // Deleting a stop sends a new route request. For an account that has not paid, the reply
        // is the not-purchased dialog, and navigation stays inactive.
        plan.confirmDelete(navigation.getRoute().getStops().get(0));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        AlertDialog notPurchased = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(plan.getString(R.string.INFO_YOU_HAVE_NOT_PURCHASED_TBT_NAVIGATION),
                shadowOf(notPurchased).getMessage().toString());
        assertFalse(navigation.isNavigating());
    }

    @Test
    public void deletingAStopInTheTravelPlanAsksForTheRouteWithoutIt() throws Exception {
        server.setPaid(accountId, true);
        driveTo(STATION);
        route(false, stop("Royal Palace", PALACE), stop("Vasa Museum", VASA));
        TravelPlanActivity plan = open(Robolectric.buildActivity(TravelPlanActivity.class)).get();
        ListView list = (ListView) plan.findViewById(android.R.id.list);
        assertEquals(2, list.getAdapter().getCount());

        // Deletes the first row, the Royal Palace. The new route has only the Vasa Museum as its
        // stop, two shade points, and one row in the list.
        plan.confirmDelete(((ItineraryItem) list.getAdapter().getItem(0)).getDestination());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();

        Route route = navigation.getRoute();
        assertEquals(1, route.getStops().size());
        assertEquals("Vasa Museum", route.getDestination().getName());
        assertEquals(2, route.shadePoints.length);
        assertEquals(1, list.getAdapter().getCount());
    }

    /** A row's delete button, with the list scrolled down, deletes that row's stop. */
    @Test
    public void deletingAStopScrolledIntoViewRemovesThatStop() throws Exception {
        server.setPaid(accountId, true);
        driveTo(STATION);
        Destination[] stops = new Destination[10];
        for (int i = 0; i < stops.length; i++) {
            // Ten stops going south from the station's latitude, 0.002 degrees apart, all on the
            // palace's longitude, named Stop 1 to Stop 10.
            stops[i] = stop("Stop " + (i + 1), new GeoPoint(59.3302f - i * 0.002f, 18.0716f));
        }
        route(false, stops);
        TravelPlanActivity plan = open(Robolectric.buildActivity(TravelPlanActivity.class)).get();
        ListView list = (ListView) plan.findViewById(android.R.id.list);
        // After scrolling, row 6 is the first one on screen, so child 0 is Stop 7. Its delete
        // button must remove Stop 7, not Stop 1.
        list.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(6, list.getFirstVisiblePosition());

        list.getChildAt(0).findViewById(R.id.button1).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        List<String> left = new ArrayList<String>();
        for (Destination d : navigation.getRoute().getStops()) {
            left.add(d.getName());
        }
        assertEquals("[Stop 1, Stop 2, Stop 3, Stop 4, Stop 5, Stop 6, Stop 8, Stop 9, Stop 10]", left.toString());
    }

    /** The add-stop menu's Along the route: the categories, then the places of one that lie along the route. */
    @Test
    public void alongTheRouteListsThePlacesOfACategoryAlongIt() throws Exception {
        server.setPaid(accountId, true);
        driveTo(STATION);
        route(false, stop("Vasa Museum", VASA));
        GuidanceActivity guidance = startGuidance();
        guidance.showAddStopMenu();
        guidance.addStopMenuDialog.show();
        // Picks the third entry of the add-stop menu. Each screen after that is built from the
        // intent the one before it started.
        shadowOf((ListView) guidance.addStopMenuDialog.findViewById(R.id.guidance_menu_list)).performItemClick(2);

        FindCategoryActivity along = open(Robolectric.buildActivity(FindCategoryActivity.class, shadowOf(guidance).getNextStartedActivity())).get();
        FindPlacesActivity places = open(Robolectric.buildActivity(FindPlacesActivity.class, shadowOf(along).getNextStartedActivity())).get();
        ListView categories = (ListView) places.findViewById(android.R.id.list);
        SearchTest.names(categories, 1);
        categories.performItemClick(null, 0, 0);
        categories.performItemClick(null, 0, 0);
        DestinationSelectActivity results = open(Robolectric.buildActivity(DestinationSelectActivity.class, shadowOf(places).getNextStartedActivity())).get();
        // The chosen category's places along the route, listed by name.
        assertEquals("[City Hall, Royal Palace, Vasa Museum]", SearchTest.names((ListView) results.findViewById(android.R.id.list), 5).toString());
    }

    @Test
    public void theTrafficListSortsByPositionOnTheRouteAndOpensADisruption() throws Exception {
        server.setPaid(accountId, true);
        // from the cafe north to the station: the slow traffic on Gotgatan comes first, the road
        // works by the station last, the other way round from the server's list
        driveTo(CAFE);
        route(false, stop("Central Station", STATION));
        ShowTrafficActivity traffic = open(Robolectric.buildActivity(ShowTrafficActivity.class)).get();

        // The traffic list is the first child of the more_content container.
        ListView list = (ListView) ((android.view.ViewGroup) traffic.findViewById(R.id.more_content)).getChildAt(0);
        assertEquals("Slow traffic", ((TrafficFlowItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Road works", ((TrafficFlowItem) list.getAdapter().getItem(1)).getTitle());
        // Row 1 is the road works, after sorting by position on the route. Clicking it must start
        // TrafficDetailsActivity, which shows that item's title and text.
        shadowOf(list).performItemClick(1);
        Intent details = shadowOf(traffic).getNextStartedActivity();
        assertEquals(TrafficDetailsActivity.class.getName(), details.getComponent().getClassName());

        TrafficDetailsActivity shown = open(Robolectric.buildActivity(TrafficDetailsActivity.class, details)).get();
        assertEquals("Road works", ((TextView) shown.findViewById(R.id.traffic_details_title)).getText().toString());
        assertEquals("One lane closed on Vasagatan",
                ((TextView) shown.findViewById(R.id.traffic_details_text)).getText().toString());
    }
}
