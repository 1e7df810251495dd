/*
 * Runs the app's launch as Android would, from MainActivity, against a local NavigationServer.
 * newProcess nulls the static singletons, so each launch rebuilds them as a new process would.
 * register() waits for the setup screen's intent, which carries the home map as its
 * overrideIntent. It then waits for the licence to load, accepts it, and returns the intent
 * started next. The remaining tests register first and then open drawer screens, dialogs or
 * settings on top. drawer and position are package-level so ShowMapActivityTest can reuse them.
 */
package se.pridatra.android.client.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.pridatra.android.client.ScreenTestSupport.await;
import static se.pridatra.android.client.ScreenTestSupport.startServer;
import static se.pridatra.android.client.ScreenTestSupport.stopServer;

import java.lang.reflect.Field;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.pridatra.android.client.ScreenTestSupport.Condition;
import se.pridatra.android.client.drawer.ItemViewHolder;
import se.pridatra.map.TextUtil;
import se.pridatra.route.MapCache;
import se.pridatra.server.NavigationServer;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.request.BillingHelper;

/** The app's start as Android runs it, against the stand-in server on a free port of this machine. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Started per test in setUp and stopped in tearDown.
     */
    private NavigationServer server;

    @Before
    public void setUp() throws Exception {
        server = startServer();
        BillingHelper.pendingMessages.clear();
        // Run after the server is up, so the app's core is rebuilt on first use within the test.
        newProcess();
    }

    /**
     * Forgets the core, as a new process of the app would have it: the next start brings it up again.
     * The tests after these find the core of the last one.
     */
    private static void newProcess() throws Exception {
        // Nulls the static singleton fields by reflection. BillingHelper's field is sessionToken;
        // the others are named instance. Only these fields are cleared, so whatever the app has
        // saved outside them is kept. That is why the second start finds the same account id.
        for (Class<?> c : new Class<?>[] {AppContext.class, AppSettings.class, BillingHelper.class, MapCache.class}) {
            Field f = c.getDeclaredField(c == BillingHelper.class ? "sessionToken" : "instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    @After
    public void tearDown() {
        stopServer(server);
    }

    private static Intent awaitStarted() throws InterruptedException {
        final Intent[] started = new Intent[1];
        await(new Condition() {
            public boolean holds() {
                // The assignment inside the condition takes the next started activity. The
                // short-circuit keeps the first one found, so no later poll overwrites it.
                return started[0] != null || (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;
            }
        });
        return started[0];
    }

    private static void assertStarts(Class<?> screen, Intent intent) {
        // The started intent must name the screen's class as its component.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    /** Launches the app, accepts the terms on the setup screen and returns the intent it goes on with. */
    private static Intent startAndRegister() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        return register();
    }

    /** Accepts the terms on the setup screen the launch goes to, and returns the intent it goes on with. */
    private static Intent register() throws InterruptedException {
        Intent setup = awaitStarted();
        assertStarts(SetupActivity.class, setup);
        // The setup intent carries where to go after setup, under overrideIntent; for a first
        // start that is the home map.
        assertStarts(ShowMapActivity.class, (Intent) setup.getParcelableExtra("overrideIntent"));

        final SetupActivity screen = Robolectric.buildActivity(SetupActivity.class, setup).setup().get();
        // The accept button is enabled only once setup is ready, and the licence text is checked
        // after that.
        await(new Condition() {
            public boolean holds() {
                return screen.findViewById(R.id.setup_accept).isEnabled();
            }
        });
        assertTrue(((TextView) screen.findViewById(R.id.setup_text)).getText().toString().startsWith("This licence"));
        screen.findViewById(R.id.setup_accept).performClick();
        Intent home = awaitStarted();
        // Accepting starts the next screen and finishes the setup screen, so back does not return
        // to it.
        assertTrue(screen.isFinishing());
        return home;
    }

    @Test
    public void firstStartGoesFromTheSplashThroughSetupToTheHomeMap() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The splash is the content view's first child; its own first child is a TextView showing
        // the app name.
        View splash = ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(main.getString(R.string.app_name), ((TextView) ((ViewGroup) splash).getChildAt(0)).getText().toString());

        Intent home = register();

        assertStarts(ShowMapActivity.class, home);
        assertTrue(AppContext.getInstance().account.isRegistered());
        assertTrue(AppSettings.getInstance().setupComplete);
        // The home map built from the returned intent stays open rather than sending the user back
        // to setup.
        assertFalse(Robolectric.buildActivity(ShowMapActivity.class, home).setup().get().isFinishing());
    }

    @Test
    public void secondStartGoesStraightHome() throws Exception {
        startAndRegister();
        String id = AppContext.getInstance().account.accountId;
        // Simulates a restart; the account id read before must survive it.
        newProcess();

        Robolectric.buildActivity(MainActivity.class).setup();

        assertStarts(ShowMapActivity.class, awaitStarted());
        assertEquals(id, AppContext.getInstance().account.accountId);
    }

    static int position(ListAdapter adapter, long id) {
        // A linear search by item id. Drawer rows use string resource ids as ids. When no row
        // matches it throws AssertionError, so a bare call such as the ones for public transport
        // and hybrid settings asserts that the row exists.
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemId(i) == id) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void drawerRowsOpenTheirScreens() throws Exception {
        startAndRegister();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ListView menu = drawer(faq);

        shadowOf(faq).clickMenuItem(android.R.id.home);
        // The home menu item opens the sliding drawer; choosing a row closes it again.
        assertTrue(faq.slidingMenu.isMenuShowing());
        int map = position(menu.getAdapter(), R.string.BUTTON_MAP);
        menu.performItemClick(menu.getAdapter().getView(map, null, menu), map, R.string.BUTTON_MAP);
        assertStarts(ShowMapActivity.class, awaitStarted());
        assertFalse(faq.slidingMenu.isMenuShowing());

        // A row of a group: Settings, then General.
        int settings = position(menu.getAdapter(), R.string.BUTTON_SETTINGS);
        // A group row's view holds its children in a nested ListView, reached through the
        // ItemViewHolder tag, so child rows are found in that list's adapter.
        ListView children = ((ItemViewHolder) menu.getAdapter().getView(settings, null, menu).getTag()).childList;
        int general = position(children.getAdapter(), R.string.SETTINGS_GENERAL);
        children.performItemClick(children.getAdapter().getView(general, null, children), general, R.string.SETTINGS_GENERAL);
        assertStarts(SettingsGeneralActivity.class, awaitStarted());
    }

    @Test
    public void aNewAccountSeesWhatTheServerOffersAndNoneOfWhatItSells() throws Exception {
        startAndRegister();
        ListView menu = drawer(Robolectric.buildActivity(FaqActivity.class).setup().get());
        position(menu.getAdapter(), R.string.BUTTON_PUBLIC_TRANSPORT);
        position(menu.getAdapter(), R.string.HYBRID_SETTINGS_TITLE);
        int group = position(menu.getAdapter(), R.string.BUTTON_SETTINGS);
        ListAdapter settings = ((ItemViewHolder) menu.getAdapter().getView(group, null, menu).getTag()).childList.getAdapter();
        position(settings, R.string.SETTINGS_SPEED_ALERTS);
        // A new account's settings group has no navigation row, though it does have speed alerts.
        for (int i = 0; i < settings.getCount(); i++) {
            assertNotEquals(R.string.SETTINGS_NAVIGATION, settings.getItemId(i));
        }

        SettingsMapActivity map = Robolectric.buildActivity(SettingsMapActivity.class).setup().get();
        // Map settings show the hybrid choice and hide traffic for this account. My Maps is
        // enabled in the saved settings.
        assertEquals(View.VISIBLE, map.findViewById(R.id.settings_hybrid_choice).getVisibility());
        assertEquals(View.GONE, map.findViewById(R.id.settings_show_traffic).getVisibility());
        assertTrue(AppSettings.load().myMapsEnabled);
    }

    @Test
    public void aServerErrorStatusShowsItsMessage() throws Exception {
        startAndRegister();
        EnterCodeActivity screen = Robolectric.buildActivity(EnterCodeActivity.class).setup().get();
        ((EditText) screen.findViewById(R.id.enter_code_input)).setText("ABC-123");
        screen.findViewById(R.id.enter_code_send).performClick();

        // A null text gives the message for this code alone; the test expects exactly that string.
        final String refused = TextUtil.errorMessage((byte) 63, null);
        await(new Condition() {
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                // Only a showing AlertDialog counts, since an earlier dialog can still be the
                // latest after it is dismissed.
                return d instanceof AlertDialog && d.isShowing()
                        && refused.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage()));
            }
        });
    }

    /** The menu list of a screen's drawer. */
    static ListView drawer(BaseActivity screen) {
        // The sliding menu's first child wraps the menu ListView as its own first child.
        return (ListView) ((ViewGroup) ((ViewGroup) screen.slidingMenu).getChildAt(0)).getChildAt(0);
    }

    @Test
    public void aServiceOfTheServerIsARowThatRunsIt() throws Exception {
        startAndRegister();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        final ListView menu = drawer(faq);
        final int[] row = {-1};
        // The server-defined row may appear after the drawer is built, so the search repeats until
        // a row titled "Report a map error" exists; with several matches the last one is used.
        await(new Condition() {
            public boolean holds() {
                for (int i = 0; i < menu.getAdapter().getCount(); i++) {
                    if ("Report a map error".equals(((MenuDrawerItem) menu.getAdapter().getItem(i)).getTitle())) {
                        row[0] = i;
                    }
                }
                return row[0] >= 0;
            }
        });
        // The adapter's own item id is passed, since a server row has no string resource id.
        menu.performItemClick(menu.getAdapter().getView(row[0], null, menu), row[0], menu.getAdapter().getItemId(row[0]));
        await(new Condition() {
            public boolean holds() {
                Dialog d = ShadowDialog.getLatestDialog();
                return d instanceof AlertDialog && d.isShowing() && String.valueOf(shadowOf((AlertDialog) d).getMessage())
                        .equals("Your request for maperror is received.");
            }
        });
    }

    @Test
    public void roamingOffersTheAbroadMode() throws Exception {
        startAndRegister();
        FaqActivity faq = Robolectric.buildActivity(FaqActivity.class).setup().get();
        ServiceState roaming = new ServiceState();
        roaming.setRoaming(true);
        // The roaming state is set through the TelephonyManager shadow, and idling delivers the
        // change to the screen.
        shadowOf((TelephonyManager) faq.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(roaming);
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(faq.getString(R.string.INFO_ACTIVATE_ABROAD_MODE_QUESTION), shadowOf(prompt).getTitle().toString());
        // Accepting the prompt turns on abroad mode in the shared settings.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AppSettings.getInstance().isAbroadMode());
    }
}
