/*
 * Builds ShowMapActivity with Robolectric for a registered account against a local
 * NavigationServer, sometimes from a geo: or google.navigation: intent. Route, position and follow
 * state live in AppContext and AppSettings singletons that the screens read. The tests set that
 * state before building the map, and check it after acting. Actions whose effects are posted to
 * the main looper are followed by an explicit idle. Tests that make a route end by turning
 * guidance off.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.initializeRegistered;
import static se.pridatra.android.client.ScreenTestSupport.nextStarted;
import static se.pridatra.android.client.ScreenTestSupport.routeToCityHall;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.flurry.android.FlurryAdType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.route.FeatureFlags;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.PositionFix;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.NavigationState;

/** The home map, reached with a registered account against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ShowMapActivityTest {
    private NavigationServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Registers an account so the map opens as for a set-up user; the returned application is
        // not needed here.
        initializeRegistered();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    @Test
    public void geoIntentCentresTheMap() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:59.3293,18.0686?z=12"));
        ShowMapActivity activity = Robolectric.buildActivity(ShowMapActivity.class, intent).setup().get();

        // Within a pixel of the scale the map had before the intent's zoom.
        GeoPoint center = activity.mapController.getCenter();
        // A 0.01 degree tolerance allows for the map centre being recomputed at the intent's zoom.
        assertEquals(59.3293f, center.lat, 0.01f);
        assertEquals(18.0686f, center.lon, 0.01f);
    }

    @Test
    public void bannersShowOnTheMapUntilTheSettingsHideAds() {
        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
        // On the "map" placement, web banners are allowed and video takeovers are not.
        assertTrue(map.shouldDisplayAd("map", FlurryAdType.WEB_BANNER));
        assertFalse(map.shouldDisplayAd("map", FlurryAdType.VIDEO_TAKEOVER));
        AppSettings.getInstance().setHideAds(true);
        AppSettings.getInstance().save();
        // The same map instance now refuses banners, so shouldDisplayAd reads the saved hide-ads
        // setting on each call rather than at creation.
        assertFalse(map.shouldDisplayAd("map", FlurryAdType.WEB_BANNER));
    }

    /** A google.navigation: intent asks for a route there; its overview's navigate button starts guidance. */
    @Test
    public void navigationIntentOpensTheRouteOverview() throws Exception {
        // The account is marked paid on the server before the navigation intent asks for a route.
        server.setPaid(AppContext.getInstance().account.accountId, true);
        // This fix is the route's starting point; the intent's q= coordinates are the destination.
        AppContext.getInstance().positionManager.setFix(new PositionFix(59.33f, 18.06f, 0), 0);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=59.40,18.10"));
        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class, intent).setup().get();
        await(new Condition() {
            public boolean holds() {
                return AppContext.getInstance().navigationState.getRoute() != null;
            }
        });
        // Idling delivers the posted start of the route overview once the route exists.
        shadowOf(Looper.getMainLooper()).idle();

        Intent overviewIntent = shadowOf(map).getNextStartedActivity();
        assertTrue(overviewIntent.getBooleanExtra("showAlternativeRouteOverview", false));
        // The overview is a second ShowMapActivity built from that intent; its routeVia text shows
        // the route's description.
        ShowMapActivity overview = Robolectric.buildActivity(ShowMapActivity.class, overviewIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(AppContext.getInstance().navigationState.getRoute().description,
                ((TextView) overview.findViewById(R.id.routeVia)).getText().toString());

        overview.findViewById(R.id.routeButton).performClick();
        assertEquals(GuidanceActivity.class.getName(), shadowOf(overview).getNextStartedActivity().getComponent().getClassName());
        // Starting guidance also finishes the overview, so back from guidance does not return to
        // it.
        assertTrue(overview.isFinishing());
    }

    /** Back over a route asks whether to stop navigating; No keeps the route and the map. */
    @Test
    public void backOverARouteAsksAndNoKeepsTheRoute() throws Exception {
        NavigationState navigation = routeToCityHall();
        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
        // With a route present, back shows a stop-navigation dialog; its negative button keeps the
        // route and leaves the map open.
        map.onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(navigation.hasRoute());
        assertFalse(map.isFinishing());
        // Guidance is switched off before the test ends, leaving the shared navigation state
        // without active guidance.
        navigation.setGuidanceActive(false);
    }

    /** A map opened from a screen of the route (doNotEndGuide) goes back to it, the route kept. */
    @Test
    public void backFromAMapOpenedOverTheRouteKeepsIt() throws Exception {
        NavigationState navigation = routeToCityHall();
        // With doNotEndGuide set, back finishes the map directly, without the stop dialog, and
        // keeps the route.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShowMapActivity.class).putExtra("doNotEndGuide", true);
        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class, intent).setup().get();
        map.onBackPressed();
        assertTrue(map.isFinishing());
        assertTrue(navigation.hasRoute());
        navigation.setGuidanceActive(false);
    }

    /** A row of the drawer closes it over the map and opens its screen: Find places lists the places nearest the position first. */
    @Test
    public void findPlacesFromTheDrawerListsThePlacesNearThePosition() throws Exception {
        // a new user: no country known, Find places is a row of its own
        FeatureFlags.update(null, null);
        // The places search sorts its results by distance from this fix.
        AppContext.getInstance().positionManager.setFix(new PositionFix(59.3302f, 18.0583f, 0), 0);
        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
        ListView menu = StartTest.drawer(map);
        // The home menu item opens the drawer; the row click below is expected to close it.
        shadowOf(map).clickMenuItem(android.R.id.home);
        int find = StartTest.position(menu.getAdapter(), R.string.BUTTON_FIND_PLACES);
        // Drawer rows use their title's string resource id as item id, which is also how
        // StartTest.position finds them.
        menu.performItemClick(menu.getAdapter().getView(find, null, menu), find, R.string.BUTTON_FIND_PLACES);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(map.slidingMenu.isMenuShowing());

        // nextStarted supplies the intent the drawer row started, and the places screen is built
        // from it.
        FindPlacesActivity places = Robolectric.buildActivity(FindPlacesActivity.class, nextStarted()).setup().get();
        ListView categories = (ListView) places.findViewById(android.R.id.list);
        SearchTest.names(categories, 1);
        categories.performItemClick(null, 0, 0);
        categories.performItemClick(null, 0, 0);
        DestinationSelectActivity results = Robolectric.buildActivity(DestinationSelectActivity.class, nextStarted()).setup().get();
        // Results come nearest first from the fix, so City Hall is listed before the Royal Palace.
        assertEquals("[City Hall, Royal Palace]", SearchTest.names((ListView) results.findViewById(android.R.id.list), 2).toString());
    }

    /** A drag stops the map following the position; the My position button takes it up again. */
    @Test
    public void aDragStopsFollowingThePositionAndMyPositionFollowsAgain() {
        AppContext.getInstance().settings.followCar = true;
        ShowMapActivity map = Robolectric.buildActivity(ShowMapActivity.class).setup().get();
        View surface = map.findViewById(R.id.navigation_view);
        // A drag of 100 px right and 60 px down on the map surface counts as moving the map by
        // hand.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200, 160, 0));
        shadowOf(Looper.getMainLooper()).idle();
        ToggleButton myPosition = (ToggleButton) map.findViewById(R.id.myposition_button);
        // The drag both clears followCar in the settings and unchecks the My position toggle.
        assertFalse(AppContext.getInstance().settings.followCar);
        assertFalse(myPosition.isChecked());

        // Clicking the toggle sets followCar again, and checks the button after the looper runs.
        myPosition.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppContext.getInstance().settings.followCar);
        assertTrue(myPosition.isChecked());
    }
}
