/*
 * Drives the settings, help, invite and widget screens through Robolectric with the navigation
 * server from startServer running, and checks that each choice reaches the shared settings and
 * singletons. Most tests change AppSettings, AppContext or static flags that live across tests, so
 * they put those values back at the end. Asynchronous work is waited for by idling the main looper
 * or by polling with await(). Views inside a sliding menu are found with the recursive find()
 * helper.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.initializeRegistered;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import java.io.File;
import java.time.Duration;

import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.Navigation.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.ScreenTestSupport;
import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.opengl.overlay.Polyline;
import se.pridatra.android.client.sound.StorageInfo;
import se.pridatra.android.data.loading.LoadingManager;
import se.pridatra.android.client.debug.DebugConfig;
import se.pridatra.map.TextUtil;
import se.pridatra.route.MapCache;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.NavigationState;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.request.BillingHelper;

/** The settings, help and widget screens as a user meets them, against the stand-in server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private NavigationServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        // Pending billing messages are cleared before the application is initialized, so nothing
        // queued in an earlier test reaches this one.
        BillingHelper.pendingMessages.clear();
        app = initializeRegistered();
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    /**
     * Calls the shared await helper with a 16 ms Duration, the same length the tests pass to
     * idleFor on the main looper.
     */
    private static void await(Condition condition) throws InterruptedException {
        ScreenTestSupport.await(condition, Duration.ofMillis(16));
    }

    @Test
    public void milesChosenInGeneralSettingsShowAfterARestart() {
        AppSettings settings = AppContext.getInstance().settings;
        // The test starts from metric units, saved, so the click below is what switches the
        // setting.
        settings.setImperialUnits(false);
        settings.save();
        ActivityController<SettingsGeneralActivity> screen = Robolectric.buildActivity(SettingsGeneralActivity.class).setup();
        screen.get().findViewById(R.id.settings_imperial_units).performClick();
        screen.pause().stop().destroy();

        // Setting false only in memory and then calling refresh() makes the check depend on the
        // stored value, the way a restart would.
        settings.setImperialUnits(false);
        settings.refresh();
        // 32186 m divided by 1609.344 m per mile is about 19.9996, so the text shows 20 when miles
        // are read back and would show 32 if kilometres were.
        assertTrue(TextUtil.formatDistanceRounded(32186).contains("20 "));
        assertFalse(TextUtil.formatDistanceRounded(32186).contains("32"));
        // Puts metric units back and saves them for the tests that follow.
        settings.setImperialUnits(false);
        settings.save();
    }

    @Test
    public void routeTypeChosenWithARouteRecalculatesAndIsNotAskedAgain() throws Exception {
        final NavigationState navigation = ScreenTestSupport.routeToCityHall();
        ActivityController<SettingsNavigationActivity> screen = Robolectric.buildActivity(SettingsNavigationActivity.class).setup();
        ((Spinner) screen.get().findViewById(R.id.settings_routeType)).setSelection(1);
        // Idling 16 ms lets the spinner's selection listener run and show the confirmation dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After confirming, the active route has switched to walking.
        assertEquals(NavigationState.WALK, navigation.getRouteMode());
        screen.pause().stop().destroy();
        // The stored route method is read back from storage after the screen is destroyed; spinner
        // position 1 is expected to store 2.
        assertEquals(2, AppSettings.load().routeMethod);
        // The recalculation runs in the background; the test waits for it to finish before opening
        // the screen again.
        await(new Condition() {
            public boolean holds() {
                return !navigation.isLoading();
            }
        });

        // The newest dialog so far is kept, so the test can check that reopening the screen shows
        // no new one.
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        SettingsNavigationActivity again = Robolectric.buildActivity(SettingsNavigationActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        assertEquals(1, ((Spinner) again.findViewById(R.id.settings_routeType)).getSelectedItemPosition());
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());
        // Restores route method 0 and saves it for later tests.
        AppContext.getInstance().settings.routeMethod = 0;
        AppContext.getInstance().settings.save();
    }

    @Test
    public void alternativeMapChosenInMapSettingsIsLoadedAndStandardSwitchesItOff() throws Exception {
        // A map directory with an index.txt file is created so that there is an alternative map to
        // choose from.
        File map = new File(((StorageInfo) Logger.platform).getMapDirectory(), "stockholm");
        map.mkdirs();
        new File(map, "index.txt").createNewFile();
        AppSettings settings = AppContext.getInstance().settings;
        settings.hybridMapAvailable = true;
        ActivityController<SettingsMapActivity> screen = Robolectric.buildActivity(SettingsMapActivity.class).setup();
        Spinner maps = (Spinner) screen.get().findViewById(R.id.settings_hybrid_choice);
        // Selects the spinner row whose label is text 904, looking up its position in the adapter.
        maps.setSelection(((ArrayAdapter<String>) maps.getAdapter()).getPosition(TextUtil.getText(904)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        // The checks come after pause(), and they expect the alternative map to be active and
        // loading.
        screen.pause();
        assertTrue(TextUtil.isAlternativeMapActive());
        assertTrue(LoadingManager.getInstance().isLoading());

        screen.resume();
        // Row 0 is the standard map; choosing it must turn the alternative map off again.
        maps.setSelection(0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        screen.pause().stop().destroy();
        assertFalse(TextUtil.isAlternativeMapActive());
        settings.hybridMapAvailable = false;
        new File(map, "index.txt").delete();
        map.delete();
    }

    @Test
    public void favouritesTurnedOffInMapSettingsLeaveTheHomeMapOnBack() {
        AppSettings settings = AppContext.getInstance().settings;
        settings.showFavourites = true;
        ActivityController<ShowMapActivity> home = Robolectric.buildActivity(ShowMapActivity.class).setup();
        // The favourites layer is read through reflection and the same object is checked later,
        // after the settings change.
        Polyline favourites = ReflectionHelpers.getField(home.get().mapController, "favouriteLayer");
        assertTrue(favourites.visible);
        home.pause().stop();

        ActivityController<SettingsMapActivity> screen = Robolectric.buildActivity(SettingsMapActivity.class).setup();
        screen.get().findViewById(R.id.settings_show_favourites).performClick();
        screen.pause().stop().destroy();
        // Restarting and resuming the map screen is the user's return to it with Back, and the
        // layer must now be hidden.
        home.restart().resume();
        assertFalse(favourites.visible);
        settings.showFavourites = true;
        settings.save();
    }

    @Test
    public void clearingTheMapCacheEmptiesIt() throws Exception {
        // The map cache is created before a tile is written into its tileCache folder.
        MapCache.getInstance();
        Logger.storage.write("tileCache/1_100_1_1", new byte[300000]);
        AppContext.getInstance().settings.cacheBytes = 300000;
        SettingsMapActivity screen = Robolectric.buildActivity(SettingsMapActivity.class).setup().get();
        final View clear = screen.findViewById(R.id.settings_clear_map_cache);
        // 300000 bytes is about 0.29 in units of 1048576 bytes, and the button label is expected
        // to contain 0.2.
        assertTrue(((TextView) screen.findViewById(R.id.mapCacheButtonText)).getText().toString().contains("0.2"));

        clear.performClick();
        // Idling the main looper shows the confirmation dialog, whose positive button starts the
        // clearing.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing ends asynchronously, so the test waits until the clear button is hidden before
        // checking the storage.
        await(new Condition() {
            public boolean holds() {
                return clear.getVisibility() == View.GONE;
            }
        });
        assertFalse(Logger.storage.exists("tileCache/1_100_1_1"));
        assertEquals(0, MapCache.getCacheSize());
    }

    @Test
    public void helpListsTheServersQuestionsAndOpensOne() throws Exception {
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        final ListView list = (ListView) faq.findViewById(android.R.id.list);
        // The questions come from the server; the test waits until the adapter holds three of
        // them.
        await(new Condition() {
            public boolean holds() {
                return list.getAdapter().getCount() == 3;
            }
        });
        assertEquals("Why is the map empty?", ((FaqItem) list.getAdapter().getItem(1)).getTitle());

        // Clicking row 1 starts the answer screen, whose intent is opened here to check its
        // question, header and answer.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(app).getNextStartedActivity();
        FaqInfoActivity info = Robolectric.buildActivity(FaqInfoActivity.class, open).setup().get();
        assertEquals("Why is the map empty?", ((TextView) info.findViewById(R.id.faq_question)).getText().toString());
        assertEquals("Map tiles", ((TextView) info.findViewById(R.id.headerTextView)).getText().toString());
        assertEquals("The map needs a network connection to load its tiles.",
                ((TextView) info.findViewById(R.id.faq_answer)).getText().toString());
    }

    @Test
    public void settingsMenuOpensTheDrawersSettingsScreens() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = find(screen.slidingMenu.getContent(), ListView.class, null);
        // The row is found by its label in the adapter, not by a fixed position.
        int map = ((ArrayAdapter<String>) list.getAdapter()).getPosition(app.getString(R.string.SETTINGS_MAP));
        shadowOf(list).performItemClick(map);
        assertEquals(SettingsMapActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aLocationProviderChosenIsTheOnlyOneTracked() {
        SettingsGPSActivity screen = Robolectric.buildActivity(SettingsGPSActivity.class).setup().get();
        ListView list = find(screen.slidingMenu.getContent(), ListView.class, null);
        LocationManager locations = (LocationManager) screen.getSystemService(Context.LOCATION_SERVICE);
        // Row 0 is expected to register exactly one listener with the GPS provider.
        shadowOf(list).performItemClick(0);
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        shadowOf(list).performItemClick(((ArrayAdapter<String>) list.getAdapter()).getPosition(LocationManager.NETWORK_PROVIDER));
        // Choosing the network provider must remove the GPS listener and add one network listener.
        assertTrue(shadowOf(locations).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        assertEquals(1, shadowOf(locations).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        // Row 0 is clicked again at the end so that GPS is the chosen provider once more.
        shadowOf(list).performItemClick(0);
    }

    @Test
    public void debugSwitchesOpenOnlyBehindDebugConfigAndReachTheScreens() {
        // Resets the cached DebugConfig so the screen reads the preferences again; without the
        // enabled flag the screen must finish already in create().
        ReflectionHelpers.setStaticField(DebugConfig.class, "instance", null);
        SharedPreferences prefs = app.getSharedPreferences(DebugConfig.PREFS, Context.MODE_PRIVATE);
        assertTrue(Robolectric.buildActivity(SettingsDebugActivity.class).create().get().isFinishing());

        prefs.edit().putBoolean("enabled", true).commit();
        ActivityController<SettingsDebugActivity> screen = Robolectric.buildActivity(SettingsDebugActivity.class).setup();
        // The checkbox labelled debugHttp is clicked; the pause and resume that follow must leave
        // AppConfig.debugHttp set.
        find(screen.get().slidingMenu.getContent(), CheckBox.class, "debugHttp").performClick();
        screen.pause().resume();
        assertTrue(AppConfig.debugHttp);
        // Clears the debug preferences and the static flag so other tests run without debug
        // options.
        prefs.edit().clear().commit();
        AppConfig.debugHttp = false;
    }

    @Test
    public void inviteRowsOpenTheShareChooserWithTheInvitation() {
        InviteActivity screen = Robolectric.buildActivity(InviteActivity.class).setup().get();
        // Row 1 of the invite list is expected to start a chooser wrapping a send intent whose
        // text contains the app name.
        shadowOf(find(screen.slidingMenu.getContent(), ListView.class, null)).performItemClick(1);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(app.getString(R.string.app_name)));
    }

    /** The first view of the type in the tree (with the text, when given). */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first and pre-order: the view itself is tested before its children. When text is
        // given, the type must be a TextView kind, since the check casts the view to TextView.
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        // Reached when neither the view nor any of its descendants matches.
        return null;
    }

    @Test
    public void widgetButtonsOpenTheirScreens() {
        AppWidgetManager manager = AppWidgetManager.getInstance(app);
        // The shadow widget manager creates a large widget from its layout, and getViewFor gives
        // its views so the buttons can be clicked directly.
        int widget = shadowOf(manager).createWidget(WisepilotLargeWidgetProvider.class, R.layout.wisepilot_large_widget_provider);
        View view = shadowOf(manager).getViewFor(widget);

        view.findViewById(R.id.favourites_button).performClick();
        assertEquals(FavouritesActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        view.findViewById(R.id.search_edit).performClick();
        Intent search = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowMapActivity.class.getName(), search.getComponent().getClassName());
        // The search field opens the map screen with the showOLS extra set to true.
        assertTrue(search.getBooleanExtra("showOLS", false));
    }
}
