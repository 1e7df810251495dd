/*
 * Abstract base for the app's screens that wires each subclass into shared navigation
 * infrastructure. It covers the action bar (through an ActionBarDelegate), a sliding drawer menu
 * built from DrawerMenu, a location tracker kept in a static field shared by all screens, a
 * NetworkMonitor that reports loaded services back through onServicesLoaded, and a family of
 * dialog and progress helpers. Server and loader messages arrive on the per-screen Handler and are
 * routed to handleServiceMessage. onResume points the static currentHandler at the resumed screen.
 * Activity results travel back along a chain of IntentReceivers. Subclasses other than
 * SetupActivity must call initializeCore or ensureInitialized during onCreate, because onResume
 * throws when that has not happened.
 */
package se.pridatra.android.client.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Vector;

import junit.framework.Assert;

import org.acra.ACRA;
import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.Application;
import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.PurchaseListener;
import se.pridatra.android.client.actionbar.ActionBarDelegate;
import se.pridatra.android.client.actionbar.CompatMode;
import se.pridatra.android.client.actionbar.HoneycombMode;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.debug.DebugConfig;
import se.pridatra.android.client.debug.LogDumper;
import se.pridatra.android.client.drawer.DrawerAdapter;
import se.pridatra.android.client.drawer.DrawerMenu;
import se.pridatra.android.client.drawer.DrawerMenuItem;
import se.pridatra.android.client.drawer.OnMenuCloseListener;
import se.pridatra.android.client.drawer.OnMenuClosedListener;
import se.pridatra.android.client.drawer.OnMenuHideListener;
import se.pridatra.android.client.drawer.OnMenuShowListener;
import se.pridatra.android.client.drawer.SlidingMenu;
import se.pridatra.android.client.location.LocationTracker;
import se.pridatra.android.client.location.LocationTrackerImpl;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.services.NavigationListener;
import se.pridatra.android.client.services.NetworkMonitor;
import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.HeaderTestThread;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.MapRulerView;
import se.pridatra.android.client.util.MemoryDebugLogger;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.ServiceProvider;
import se.pridatra.android.client.util.PhoneStateTracker;
import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.android.data.loading.LoadingManager;
import se.pridatra.android.maps.creator.MapCreatorControl;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.logging.Logger.DebugLog;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.ServerMessage;
import se.pridatra.route.Destination;
import se.pridatra.route.MenuEntry;
import se.pridatra.map.TextUtil;

/**
 * Implements NavigationListener so the NetworkMonitor created in onCreate can call
 * onServicesLoaded on this screen once its service list is fetched.
 */
public abstract class BaseActivity extends Activity implements NavigationListener {

    /**
     * Static, so the value computed by the most recently created screen is visible to every other
     * screen.
     */
    public static boolean isTablet;

    private static int counter = 0;

    /**
     * Reassigned in every onResume, so it always refers to the handler of the screen that was
     * resumed last, even after that screen is paused.
     */
    public static Handler currentHandler;

    public static ServiceProvider serviceProvider;

    /**
     * The single progress dialog this screen tracks. showProgressDialog overwrites it, and
     * dismissProgress and onStop dismiss it and set it back to null.
     */
    protected ProgressDialog progressDialog;

    /**
     * Computed in onCreate from the display height in dp and the orientation; it is not recomputed
     * on configuration changes.
     */
    protected boolean isSmallScreen;

    /**
     * Captured in onCreate so onPostCreate and onCreateOptionsMenu can test the
     * showAlternativeRouteOverview extra.
     */
    Intent intent;
    /**
     * Once set through suppressPauseFlag, onPause leaves the shared location tracker running;
     * nothing in this class clears it again.
     */
    private boolean suppressPause;

    /**
     * One tracker for the whole app. onResume creates it lazily and starts it, onPause stops it
     * (unless suppressed), and the two tracking methods below replace it.
     */
    static LocationTracker locationTracker;

    /** Shared by all activities; StartupTask registers it once. */
    static PhoneStateTracker phoneStateTracker;

    /**
     * Stored only when the native action bar menu is inflated. setFavouritesVisible reads it, so
     * that method needs onCreateOptionsMenu to have taken the non-compat branch first.
     */
    private Menu optionsMenu;

    BroadcastReceiver receiver = null;
    /**
     * Created in onCreate, started in onResume with this screen as listener and stopped in
     * onPause; its loaded services become extra drawer rows in onServicesLoaded.
     */
    NetworkMonitor serviceMonitor = null;

    /**
     * Set by initializeCore. onResume throws a RuntimeException when it is still false on any
     * screen except SetupActivity.
     */
    private boolean initStarted = false;
    protected boolean blocked = false;
    /** The home map's dialog while the alternative map loads (LoadingManager's message 6 closes it). */
    protected ProgressDialog loadingDialog;
    /** An ad waits to be shown on the home map. */
    protected boolean pendingAd;

    /** Logs the screen shown to the analytics, with the drawer row it came from (-1: none). */
    protected final void trackScreen(String screen, int row) {
        // For example, trackScreen("Map", 3) logs "Show Map from row 3", and any negative row such
        // as -1 logs just "Show Map".
        FlurryAgent.logEvent("Show " + screen + (row >= 0 ? " from row " + row : ""));
    }

    /**
     * Read on the home button: when false the drawer is disabled instead of toggled. Volatile so a
     * write from another thread is seen by the UI thread.
     */
    protected volatile boolean drawerEnabled = true;
    /**
     * Built during field initialisation with this activity. The rest of the class branches on
     * whether it is a CompatMode or a HoneycombMode instance.
     */
    final ActionBarDelegate actionBarDelegate = ActionBarDelegate.create(this);

    /**
     * Both dialog fields are dismissed and cleared in onStop. alertDialog is reassigned by each
     * showAlertDialog and showTwoButtonDialog call.
     */
    protected AlertDialog errorDialog = null;
    protected AlertDialog alertDialog = null;

    /**
     * Stays null until setupDrawerMenu runs from onResume for classes that
     * DrawerMenu.shouldShowDrawer accepts; every drawer method here does nothing while it is null.
     */
    protected SlidingMenu slidingMenu = null;

    private DrawerAdapter menuAdapter = null;
    private ListView menuList = null;

    /**
     * Pair used by attachMenuListeners: the listener removes itself from the observer recorded
     * here after a single global layout pass.
     */
    private OnGlobalLayoutListener layoutListener = null;
    private ViewTreeObserver layoutObserver = null;
    public Destination destinationPlace = null;

    /**
     * Created when the activity is constructed, so it is bound to the main thread's looper; every
     * message it receives goes to handleServiceMessage.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            handleServiceMessage(msg);
        }
    };

    /**
     * Package-private, so only classes in this package can extend BaseActivity.
     */
    BaseActivity() {
    }

    // Runs a service link: a server request, a phone call or a web page.
    void performServiceAction(MenuEntry action) {
        switch (action.id) {
            case 1:
            case 11:
                final BillingHelper request = BillingHelper.create(action,
                        AppContext.getInstance().account.sessionToken, new ServiceActionListener(this));
                showSpinnerAndCancel(null, getString(R.string.GENERAL_PLEASE_WAIT), request);
                break;
            case 2:
                try {
                    Intent callIntent = new Intent(Intent.ACTION_DIAL);
                    // For example, a target of "5551234" becomes the URI "tel:5551234".
                    callIntent.setData(Uri.parse("tel:" + action.target));
                    startActivity(callIntent);
                } catch (Exception e) {
                    showToast("Failed to make phone call");
                    Log.e("BaseActivity", "Failed to invoke call", e);
                }
                break;
            case 3:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(action.target)));
                break;
            default:
                break;
        }
    }

    @Override
    public MenuInflater getMenuInflater() {
        // Wrapping the platform inflater lets the delegate see every menu that onCreateOptionsMenu
        // inflates.
        return actionBarDelegate.wrapMenuInflater(super.getMenuInflater());
    }

    /**
     * Chooses between SlidingMenu touch modes 0 and 2; setupDrawerMenu gives ShowMapActivity the
     * same value 2 as the non-fullscreen case here.
     */
    final void setMenuTouchMode(boolean modeFullscreen) {
        if (slidingMenu != null) {
            if (modeFullscreen) {
                slidingMenu.setTouchModeAbove(0);
            } else {
                slidingMenu.setTouchModeAbove(2);
            }
        }
    }

    /**
     * Couples the drawer to the map renderer: GL rendering pauses when the menu starts to show and
     * resumes on hide, close and closed. On closed it also forces a relayout of the button. With a
     * null engine only the layout work is done, and with a null slidingMenu nothing is registered.
     */
    final void attachMenuListeners(final NavigationGLEngine engine, final ImageButton button) {
        if (slidingMenu != null) {
            layoutListener = new OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Runs for the one layout pass after the close.
                    layoutObserver.removeGlobalOnLayoutListener(this);
                }
            };
            slidingMenu.setOnClosedListener(new OnMenuClosedListener() {
                @Override
                public final void onClosed() {
                    if (button != null) {
                        // The listener is added before layoutObserver is assigned, but
                        // requestLayout only schedules the pass. The observer is therefore set by
                        // the time onGlobalLayout runs and removes the listener from it.
                        button.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                        layoutObserver = button.getViewTreeObserver();
                        button.requestLayout();
                    }
                    if (engine != null) {
                        engine.setRendering(true);
                    }
                }
            });
            final OnMenuShowListener showListener = new OnMenuShowListener() {
                @Override
                public final void onShow() {
                    if (button != null) {
                        button.requestLayout();
                    }
                    if (engine != null) {
                        // Stops drawing the map while the menu slides over it.
                        engine.setRendering(false);
                    }
                }
            };
            slidingMenu.setOnShowListener(showListener);
            final OnMenuHideListener hideListener = new OnMenuHideListener() {
                @Override
                public final void onHide() {
                    if (engine != null) {
                        engine.setRendering(true);
                    }
                    // Asks the content view to lay out again after the menu hides; onClose below
                    // does the same.
                    slidingMenu.getContent().requestLayout();
                }
            };
            slidingMenu.setOnHideListener(hideListener);
            final OnMenuCloseListener closeListener = new OnMenuCloseListener() {
                @Override
                public final void onClose() {
                    if (engine != null) {
                        engine.setRendering(true);
                    }
                    slidingMenu.getContent().requestLayout();
                }
            };
            slidingMenu.setOnCloseListener(closeListener);
        }
    }

    /**
     * Builds the drawer once per screen: when slidingMenu already exists the call does nothing,
     * and refreshDrawerMenu handles later rebuilds. The selected row is the last top-level entry
     * whose activity name matches and whose behaviour is -1 or equal to activityBehaviour. A
     * matching child overrides it with both indexes, e.g. child 1 of entry 2 gives selection (2,
     * 1). With no match the selection is (-1, -1).
     */
    protected final void setupDrawerMenu(String activityName, int activityBehaviour) {
        int selectedPos = -1;
        int selectedSubPos = -1;

        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMode(0);

            // The map screen starts in touch mode 2 and every other screen in mode 0.
            if ("ShowMapActivity".equals(activityName)) {
                slidingMenu.setTouchModeAbove(2);
            } else {
                slidingMenu.setTouchModeAbove(0);
            }

            // The width has to be set before the menu is attached and measured.
            updateDrawerWidth();
            slidingMenu.attachToActivity(this, 0);
            menuList = (ListView) LayoutInflater.from(this).inflate(R.layout.menu_list, null);
            menuAdapter = new DrawerAdapter(this, R.layout.composite_menu_item, new DrawerItemListener(this));
            final ArrayList<DrawerMenuItem> items = DrawerMenu.buildMenu(getApplicationContext());
            final int itemCount = items.size();
            for (int i = 0; i < itemCount; i++) {
                final DrawerMenuItem menuEntry = items.get(i);
                if (activityName != null && activityName.equals(menuEntry.getActivityName())) {
                    // An entry with behaviour -1 matches any behaviour of the named activity.
                    if (menuEntry.getBehaviour() == -1 || menuEntry.getBehaviour() == activityBehaviour) {
                        selectedPos = i;
                    }
                }
                MenuDrawerItem item = null;
                // Each row takes exactly one of three forms: a header label, a row wrapping a
                // service entry, or a plain row with icon, label and action.
                if (menuEntry.isHeader()) {
                    item = new MenuDrawerItem(this, null, menuEntry.getHeaderLabel(), R.id.list_item);
                } else if (menuEntry.getEntry() != null) {
                    item = new MenuDrawerItem(this, menuEntry.getEntry());
                } else {
                    item = new MenuDrawerItem(this, menuEntry.getIcon(), menuEntry.getLabel(), menuEntry.getAction());
                }
                if (menuEntry.hasChildren()) {
                    final int entryCount = menuEntry.getChildren().size();
                    for (int j = 0; j < entryCount; j++) {
                        DrawerMenuItem subMenuEntry = menuEntry.getChildren().get(j);
                        if (activityName != null && activityName.equals(subMenuEntry.getActivityName())) {
                            if (subMenuEntry.getBehaviour() == -1 || subMenuEntry.getBehaviour() == activityBehaviour) {
                                // A child match also moves the parent index, so a later top-level
                                // match can still replace the parent while keeping this child
                                // index.
                                selectedSubPos = j;
                                selectedPos = i;
                            }
                        }
                        MenuSubEntry subEntry = new MenuSubEntry(this, subMenuEntry.getLabel(), subMenuEntry.getAction());
                        item.addChild(subEntry);
                    }
                }
                menuAdapter.addItem(item);
            }
            // Set before the adapter is attached so the first drawn list already shows the
            // highlight.
            menuAdapter.setSelection(selectedPos, selectedSubPos);
            menuList.setAdapter(menuAdapter);
            menuList.setOnItemClickListener(new DrawerItemClickListener(this));
            slidingMenu.setMenu(menuList);
        }
    }

    /**
     * Rebuilds the rows exactly as setupDrawerMenu does, but into a new adapter. That adapter
     * replaces the current one only when DrawerAdapter.equals reports a difference, so an
     * unchanged menu keeps the list's existing adapter. Does nothing before setupDrawerMenu has
     * created slidingMenu.
     */
    protected final void refreshDrawerMenu(String activityName, int activityBehaviour) {
        int selectedPos = -1;
        int selectedSubPos = -1;

        if (slidingMenu != null) {
            final DrawerAdapter testMenuAdapter = new DrawerAdapter(this, R.layout.composite_menu_item,
                    new DrawerItemListener(this));
            final ArrayList<DrawerMenuItem> items = DrawerMenu.buildMenu(getApplicationContext());
            final int itemCount = items.size();

            for (int i = 0; i < itemCount; i++) {
                final DrawerMenuItem menuEntry = items.get(i);
                if (activityName != null && activityName.equals(menuEntry.getActivityName())) {
                    if (menuEntry.getBehaviour() == -1 || menuEntry.getBehaviour() == activityBehaviour) {
                        selectedPos = i;
                    }
                }
                MenuDrawerItem item = null;
                if (menuEntry.isHeader()) {
                    item = new MenuDrawerItem(this, null, menuEntry.getHeaderLabel(), R.id.list_item);
                } else if (menuEntry.getEntry() != null) {
                    item = new MenuDrawerItem(this, menuEntry.getEntry());
                } else {
                    item = new MenuDrawerItem(this, menuEntry.getIcon(), menuEntry.getLabel(), menuEntry.getAction());
                }
                if (menuEntry.hasChildren()) {
                    final int entryCount = menuEntry.getChildren().size();
                    for (int j = 0; j < entryCount; j++) {
                        DrawerMenuItem subMenuEntry = menuEntry.getChildren().get(j);
                        if (activityName != null && activityName.equals(subMenuEntry.getActivityName())) {
                            if (subMenuEntry.getBehaviour() == -1 || subMenuEntry.getBehaviour() == activityBehaviour) {
                                selectedSubPos = j;
                                selectedPos = i;
                            }
                        }
                        MenuSubEntry subEntry = new MenuSubEntry(this, subMenuEntry.getLabel(), subMenuEntry.getAction());
                        item.addChild(subEntry);
                    }
                }
                testMenuAdapter.addItem(item);
            }

            if (menuAdapter == null || !menuAdapter.equals(testMenuAdapter)) {
                menuAdapter = testMenuAdapter;
                menuAdapter.setSelection(selectedPos, selectedSubPos);
                menuList.setAdapter(menuAdapter);
                // Called after setAdapter so the list redraws with the new rows and selection.
                menuAdapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onServicesLoaded(Throwable t) {
        if (t == null) {
            DrawerMenu.setExtraItems(serviceMonitor.getLoadedServices());
            Integer activityBehaviour = null;
            if (this instanceof FindGeneralActivity && getIntent() != null && getIntent().getExtras() != null) {
                if (IntentReceivers.getActivityContext(BaseActivity.this) != 0) {
                    activityBehaviour = IntentReceivers.getActivityContext(BaseActivity.this);
                }
            }
            refreshDrawerMenu(this.getClass().getSimpleName(),
                    (activityBehaviour == null ? -1 : activityBehaviour));
        } else {
            Log.e("BaseActivity", "Failed to load services", t);
        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open drawer; only a second press leaves the screen.
        if (slidingMenu != null && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = getIntent();
        boolean getAlternativeOverview = false;
        if (this instanceof ShowMapActivity && intent.getBooleanExtra("showAlternativeRouteOverview", false)) {
            getAlternativeOverview = true;
        }
        if (!(this instanceof GuidanceActivity)
                && !(this instanceof MainActivity) && !getAlternativeOverview) {
            actionBarDelegate.onCreate();
        }

        // Hardware volume keys adjust STREAM_MUSIC while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        boolean init = false;

        // A RuntimeException from getInstance is taken to mean the core is not ready yet, and it
        // leaves init false.
        try {
            AppContext.getInstance();
            init = true;
        } catch (RuntimeException e) {
        }

        // MainActivity and SetupActivity are exempt. The redirect only runs when account and
        // settings both exist but the id or token is missing.
        if (!(this instanceof MainActivity) && !(this instanceof SetupActivity) && init) {
            if (AppContext.getInstance().account != null && AppSettings.getInstance() != null) {
                if (AppContext.getInstance().account.accountId == null
                        || AppContext.getInstance().account.sessionToken == null) {
                    handleSetupRedirect(null);
                }
            }
        }

        final DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // Despite its name this is the display height in dp. For example, 800 px at density 2.0
        // gives 400 dp, which counts as small in portrait because 400 ≤ 480. The landscape and
        // square limits are 359 and 360 dp.
        final float aspectRatio = dm.heightPixels / dm.density;

        serviceMonitor = new NetworkMonitor(this);
        if ((aspectRatio <= 480 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
                || (aspectRatio <= 359 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                || (aspectRatio <= 360 && getResources().getConfiguration().orientation == Configuration.ORIENTATION_SQUARE)) {
            isSmallScreen = true;
        } else {
            isSmallScreen = false;
        }
        // Uses the raw pixel sum: 600 × 1024 gives 1624 > 1100, so tablet; 320 × 480 gives 800, so
        // not.
        isTablet = (dm.widthPixels + dm.heightPixels > 1100);
    }

    /** Set once ensureInitialized has found the core up and the setup done. */
    protected boolean initialized;

    /**
     * Convenience for subclasses: runs initializeCore with the setup redirect and records the
     * outcome in initialized.
     */
    protected final boolean ensureInitialized() {
        initialized = initializeCore(true);
        return initialized;
    }

    /** A screen that draws its own bars (guidance) takes the whole window, status bar included. */
    protected final void initLayout() {
        // Adding FLAG_FULLSCREEN hides the status bar for this window.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Returns true only when the core is ready and, if requestSetup is set, handleSetupRedirect
     * also returns true. Without a ready core it shows the splash layout and either starts a
     * StartupTask or tells the running one to start its intent when done, returning false. In
     * every case it sets initStarted, which onResume checks.
     */
    protected final boolean initializeCore(boolean requestSetup) {
        boolean result = false;
        initStarted = true;
        boolean init = false;
        try {
            AppContext.getInstance();
            init = true;
        } catch (RuntimeException e) {
        }

        if (init && AppContext.getInstance().account != null && AppSettings.getInstance() != null) {
            result = requestSetup ? handleSetupRedirect(null) : true;
        } else {
            setContentView(R.layout.activity_splash_screen);
            // Only one StartupTask runs per Application; a second screen reuses the one already
            // running rather than starting another.
            if (((Application) getApplication()).getStartupTask() == null) {
                StartupTask task = new StartupTask(this);
                task.execute(new Application[] {(Application) getApplication()});
            } else {
                ((Application) getApplication()).getStartupTask().startIntentOnFinish = true;
            }
        }
        return result;
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        boolean getAlternativeOverview = false;
        if (this instanceof ShowMapActivity && intent.getBooleanExtra("showAlternativeRouteOverview", false)) {
            getAlternativeOverview = true;
        }
        if (!(this instanceof GuidanceActivity) && !getAlternativeOverview) {
            // The delegate's post-create step is skipped for guidance and the alternative
            // overview; those screens also skip its onCreate.
            actionBarDelegate.onPostCreate();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean ret = false;
        boolean getAlternativeOverview = false;
        if (this instanceof ShowMapActivity && intent.getBooleanExtra("showAlternativeRouteOverview", false)) {
            getAlternativeOverview = true;
        }
        if (!(this instanceof SetupActivity) && !(this instanceof GuidanceActivity)
                && !getAlternativeOverview) {
            MenuInflater inflater = getMenuInflater();
            // The compat bar inflates an older menu, with a separate variant when
            // Application.isBlackBerry10 is set; only the native bar gets the SearchView
            // customisation below.
            if (actionBarDelegate instanceof CompatMode) {
                if (Application.isBlackBerry10) {
                    inflater.inflate(R.menu.action_bar_bb10, menu);
                } else {
                    inflater.inflate(R.menu.action_bar_old, menu);
                }
            } else {
                inflater.inflate(R.menu.action_bar, menu);
                optionsMenu = menu;
                SearchManager sm = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
                MenuItem searchMenuItem = menu.findItem(R.id.search);
                SearchView sv = (SearchView) searchMenuItem.getActionView();
                // The SearchView's internal views are looked up by name with "package:type/name"
                // identifiers so they can be re-themed with this app's drawables and colours.
                ImageView searchButton = ((ImageView) sv.findViewById(sv.getContext()
                        .getResources()
                        .getIdentifier("android:id/search_button", null, null)));
                searchButton.setImageDrawable(getResources().getDrawable(
                        R.drawable.search_actionbar));
                // Only the magnifier icon is guarded; a failure there is logged and the other
                // theming steps still run.
                try {
                    ImageView searchIcon = ((ImageView) sv.findViewById(sv.getContext()
                            .getResources().getIdentifier("android:id/search_mag_icon", null, null)));
                    searchIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.search_actionbar));
                } catch (Exception e) {
                    Log.w("BaseActivity", "Failed to theme search icon", e);
                }
                AutoCompleteTextView searchTextView = ((AutoCompleteTextView) sv
                        .findViewById(sv.getContext().getResources()
                                .getIdentifier("android:id/search_src_text", null, null)));
                searchTextView.setHintTextColor(getResources().getColor(
                        R.color.COL_ANDROID_NATIVE_ACTIONBAR_HINT));
                searchTextView.setTextColor(getResources().getColor(
                        R.color.COL_ANDROID_NATIVE_ACTIONBAR_FG));
                // On the map, focusing the search box hides the favourites item and the map note
                // to make room for typing; losing focus shows favourites again.
                searchTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    public final void onFocusChange(View v, boolean hasFocus) {
                        if (BaseActivity.this instanceof ShowMapActivity) {
                            if (hasFocus) {
                                setFavouritesVisible(false);
                                ((ShowMapActivity) BaseActivity.this).hideMapNote();
                            } else {
                                setFavouritesVisible(true);
                            }
                        }
                    }
                });
                // Uses the searchable configuration declared for this component, so queries go to
                // this screen's search handling.
                SearchableInfo si = sm.getSearchableInfo(getComponentName());
                sv.setSearchableInfo(si);
                if (this instanceof ShowMapActivity) {
                    sv.setIconifiedByDefault(true);
                    if (DeviceInfo.hasIceCreamSandwich) {
                        sv.onActionViewExpanded();
                    }
                    Intent i = getIntent();
                    View v = getCurrentFocus();
                    // Search takes focus when the showOLS extra is set or an AutoCompleteTextView
                    // already has focus. The extra is then reset to false, so a later rebuild of
                    // the menu (e.g. after invalidateOptionsMenu) does not grab focus again.
                    if ((i != null && i.getBooleanExtra("showOLS", false))
                            || (v != null && v instanceof AutoCompleteTextView)) {
                        sv.requestFocus();
                        sv.setActivated(true);
                        getIntent().putExtra("showOLS", false);
                    } else {
                        sv.clearFocus();
                        sv.setActivated(false);
                        // Otherwise the soft keyboard is closed for the focused view, if there is
                        // one.
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        if (v != null) {
                            imm.hideSoftInputFromWindow(v.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                    }
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int iconWidth = searchMenuItem.getIcon().getIntrinsicWidth();
                    int iconSpacing = getResources()
                            .getDimensionPixelSize(R.dimen.actionbar_icon_padding);
                    // Below Honeycomb MR2 the device is assumed to have a menu button; between
                    // that and Ice Cream Sandwich it is assumed not to; from Ice Cream Sandwich on
                    // the device itself is asked.
                    boolean hasMenuButton = (!DeviceInfo.belowHoneycombMr2) ? ((!DeviceInfo.belowIceCreamSandwich) ? ViewConfiguration
                            .get(getApplicationContext()).hasPermanentMenuKey() : false)
                            : true;
                    // The debug item is added to the menu further down, and it is counted here
                    // only when the device has no menu button.
                    int itenCount = menu.size()
                            + ((!hasMenuButton && DebugConfig.getInstance(getApplicationContext()).isEnabled())
                                    ? 1
                                    : 0);
                    // Leaves room for every other action item. For example, a 720 px screen with
                    // 48 px icons, 8 px padding and 4 items gives 720 − 4 × (16 + 48) = 464 px.
                    sv.setMaxWidth(displaymetrics.widthPixels
                            - (2 * iconSpacing * itenCount + iconWidth * itenCount));
                }
            }
            if (DebugConfig.getInstance(getApplicationContext()).isEnabled()) {
                menu.add(0, R.id.menu_dump_log, 0, "Dump logs to SD");
            }
            // The non-short-circuit OR makes both the delegate and the framework run, and the menu
            // shows if either returns true.
            ret |= actionBarDelegate.onCreateOptionsMenu(menu);
            ret = ret | super.onCreateOptionsMenu(menu);

            // The overflow item is removed when the menu holds fewer than 3 items, and on the map
            // screen.
            if (Application.isBlackBerry10 && (menu.size() < 3 || this instanceof ShowMapActivity)) {
                menu.removeItem(R.id.menu_bb10_overflow);
            }
        }
        return ret;
    }

    /**
     * Finds the first menu item titled with the favourites string, shows or hides it, and adjusts
     * the search view's maximum width by the item's icon plus three paddings. For example, with a
     * 400 px search view, 48 px icon and 8 px padding, hiding gives 472 px and showing gives 328
     * px. With no such item the width stays at its current value.
     */
    protected final void setFavouritesVisible(boolean visible) {
        MenuItem searchMenuItem = optionsMenu.findItem(R.id.search);
        SearchView sv = (SearchView) searchMenuItem.getActionView();
        // Starts from the view's current laid-out width, not from the maximum set in
        // onCreateOptionsMenu.
        int wx = sv.getWidth();
        int iconWidth = 0;
        int it = 0;
        String favString = getResources().getString(R.string.BUTTON_FAVOURITES);

        while (it < optionsMenu.size()) {
            if (optionsMenu.getItem(it).getTitle().equals(favString)) {
                iconWidth = optionsMenu.getItem(it).getIcon().getIntrinsicWidth();
                int iconSpacing = getResources()
                        .getDimensionPixelSize(R.dimen.actionbar_icon_padding);
                if (!visible) {
                    optionsMenu.getItem(it).setVisible(false);
                    iconWidth += 3 * iconSpacing;
                    break;
                } else {
                    optionsMenu.getItem(it).setVisible(true);
                    iconWidth = -(3 * iconSpacing + iconWidth);
                    break;
                }
            } else {
                it++;
            }
        }
        sv.setMaxWidth(wx + iconWidth);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateDrawerWidth();

        if (DeviceInfo.hasHoneycomb) {
            invalidateOptionsMenu();
        }
    }

    /**
     * If the screen leaves less than the offset dimension beside a drawer of the standard width,
     * the drawer is sized by offset instead. For example, with a 480 px screen, a 400 px menu and
     * a 100 px offset, 80 < 100 so the offset is used; on a 1280 px screen the fixed 400 px width
     * is used.
     */
    private void updateDrawerWidth() {
        if (slidingMenu != null) {
            final DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            final float menuWidth = getResources()
                    .getDimensionPixelSize(R.dimen.drawer_menu_width);
            final float menuOffset = getResources()
                    .getDimensionPixelSize(R.dimen.drawer_menu_offset);
            final float screenEdgeToMenu = displayMetrics.widthPixels - menuWidth;

            if (screenEdgeToMenu < menuOffset) {
                slidingMenu.setBehindOffsetRes(R.dimen.drawer_menu_offset);
            } else {
                slidingMenu.setBehindWidthRes(R.dimen.drawer_menu_width);
            }
        }
    }

    @Override
    public boolean onSearchRequested() {
        if (actionBarDelegate instanceof CompatMode) {
            return super.onSearchRequested();
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        final int itemId = item.getItemId();
        switch (itemId) {
            case android.R.id.home:
                // If the setup activity is visible drawer should not be shown
                if (!(this instanceof SetupActivity)) {
                    FlurryAgent.logEvent("Clicked home button");
                    // While a route exists and is not finished, the home button asks whether to
                    // stop navigation instead of opening the drawer.
                    if (AppContext.getInstance() != null && AppContext.getInstance().navigationState != null
                            && AppContext.getInstance().navigationState.getRoute() != null
                            && !AppContext.getInstance().navigationState.getRoute().isFinished()) {
                        final Intent intent = new Intent(BaseActivity.this,
                                ShowMapActivity.class);
                        final OnClickListener stopListener = new OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Only the positive button acts; the negative button just closes
                                // the dialog.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:

                                        // Switches guidance off and detaches the detour handler
                                        // before leaving. A guidance screen finishes itself, and
                                        // the map is brought to the front with the activities
                                        // above it cleared.
                                        AppContext.getInstance().navigationState.setGuidanceActive(false);
                                        DetourController.getInstance().setHandler((Handler) null);
                                        if (BaseActivity.this instanceof GuidanceActivity) {
                                            BaseActivity.this.finish();
                                        }
                                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        BaseActivity.this.startActivity(intent);
                                        break;
                                }
                            }
                        };
                        final DialogInterface.OnClickListener dialogClickListener = stopListener;
                        final AlertDialog dialog = createDialogBuilder(
                                null,
                                getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION))
                                        .setPositiveButton(R.string.BUTTON_YES, dialogClickListener)
                                        .setNegativeButton(R.string.BUTTON_NO, dialogClickListener)
                                        .show();
                    } else if (slidingMenu != null) {
                        // Any open keyboard is closed before the drawer moves over the screen.
                        InputMethodManager imm = (InputMethodManager) getSystemService(
                                INPUT_METHOD_SERVICE);
                        View focusedLayout = getCurrentFocus();
                        if (focusedLayout != null) {
                            imm.hideSoftInputFromWindow(
                                    focusedLayout.getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        }
                        if (drawerEnabled) {
                            slidingMenu.toggle();
                        } else {
                            // When drawerEnabled is false, pressing home disables the drawer
                            // rather than toggling it.
                            slidingMenu.setMenuEnabled(false);
                        }
                        return true;
                    }
                }
                // Home falls through to the framework result here when navigation is inactive and
                // there is no drawer, or on the setup screen.
                break;
            case R.id.menu_map:
                if (!(this instanceof ShowMapActivity)) {
                    Intent intent = new Intent(this, ShowMapActivity.class);
                    // Opens the map with its bottom bar shown; nothing happens when this screen is
                    // already the map.
                    ShowMapActivity.hideBottomBarExtra(intent, false);
                    startActivity(intent);
                }
                break;
            case R.id.menu_find:
                onSearchRequested();
                break;

            case R.id.menu_dump_log:
                String applicationName = getPackageName();
                // Writes the logs out; this item is only added when debug config is enabled.
                LogDumper.dumpLogs();
                break;
            case R.id.menu_debug_http:
                HeaderTestThread.startTest();
                break;
            case R.id.menu_bb10_overflow:
                // The overflow item opens the options menu.
                this.openOptionsMenu();
                break;
        }
        // Every case except the drawer toggle returns the framework's result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (locationTracker != null && !suppressPause) {
            locationTracker.stop();
        }

        if (serviceMonitor != null) {
            serviceMonitor.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Integer activityBehaviour = null;
        if (this instanceof FindGeneralActivity && getIntent() != null && getIntent().getExtras() != null) {
            if (IntentReceivers.getActivityContext(BaseActivity.this) != 0) {
                activityBehaviour = IntentReceivers.getActivityContext(BaseActivity.this);
            }
        }
        if (DrawerMenu.shouldShowDrawer(this.getClass())) {
            if (actionBarDelegate instanceof HoneycombMode) {
                // The up arrow is turned off and the home icon becomes the menu icon, so home
                // opens the drawer.
                getActionBar().setDisplayHomeAsUpEnabled(false);
                if (DeviceInfo.hasIceCreamSandwich) {
                    getActionBar().setHomeButtonEnabled(true);
                }
                ((ImageView) findViewById(android.R.id.home))
                        .setImageResource(R.drawable.menu_actionbar);
            } else if (actionBarDelegate instanceof CompatMode) {
                View view = findViewById(R.id.actionbar_compat_home_item);
                view.setEnabled(true);
                ((ImageButton) view).setImageResource(R.drawable.menu_actionbar);
            }

            setupDrawerMenu(this.getClass().getSimpleName(),
                    (activityBehaviour == null) ? -1 : activityBehaviour);
            // Points the purchase listener and the AppContext delegate at this screen each time it
            // resumes.
            attachDelegates();
        } else {
            if (actionBarDelegate instanceof HoneycombMode) {
                // Screens without a drawer hide the home icon's container and pad the title so it
                // does not sit against the edge.
                View homeView = findViewById(android.R.id.home);
                if (homeView != null) {
                    View oldHome = (View) homeView.getParent();
                    if (oldHome instanceof FrameLayout) {
                        oldHome.setVisibility(View.GONE);
                        ViewGroup parentTitle = (ViewGroup) oldHome.getParent();
                        int identifier = -1;
                        try {
                            // Looks up the platform's own action_bar_title id by name; any failure
                            // is logged along with the identifier found.
                            identifier = Resources.getSystem().getIdentifier("action_bar_title", "id",
                                    "android");
                            TextView titleView = (TextView) parentTitle.findViewById(identifier);
                            if (titleView != null) {
                                titleView.setPadding(getResources().getDimensionPixelSize(R.dimen.drawer_menu_list_padding), 0, 0, 0);
                            }
                        } catch (Exception e) {
                            Log.e("BaseActivity", "Failed to set textpaddning in actionbar id: " + identifier, e);
                        }
                    }
                }
            } else if (actionBarDelegate instanceof CompatMode) {
                View view = findViewById(R.id.actionbar_compat_home_item);
                if (view != null)
                    view.setVisibility(View.GONE);
            }
        }

        if (AppConfig.debugMemory) {
            MemoryDebugLogger.logMemory(getClass(), null);
        }

        // When debug config is enabled the debug properties should be set.
        if (DebugConfig.getInstance(getApplicationContext()).isEnabled()) {
            // Each enabled debug flag from DebugConfig overwrites the matching static AppConfig
            // field on every resume.
            DebugConfig dc = DebugConfig.getInstance(getApplicationContext());
            AppConfig.debugLayout = dc.getDebugLayout();
            AppConfig.debugMemory = dc.getDebugMemory();
            AppConfig.debugHttp = dc.getDebugHttp();
            AppConfig.debugGps = dc.getDebugGps();

            AppConfig.debugRouting = dc.getDebugRouting();

            AppConfig.debugRendering = dc.getDebugRendering();
            AppConfig.debugSound = dc.getDebugSound();
            AppConfig.debugTiles = dc.getDebugTiles();
            AppConfig.debugSearch = dc.getDebugSearch();
            AppConfig.debugTraffic = dc.getDebugTraffic();

        }
        // This is what enforces the onCreate call to initializeCore or ensureInitialized on every
        // screen except setup.
        if (!(this instanceof SetupActivity) && !initStarted) {
            throw new RuntimeException("Failed to check core initialization in onCreate");
        }

        // From here on, messages posted to currentHandler reach this screen.
        currentHandler = handler;
        // Messages the server sent while no screen showed them.
        if (!BillingHelper.pendingMessages.isEmpty()) {
            // Message 3 runs the upgrade prompt and server-message display in
            // handleServiceMessage.
            handler.sendEmptyMessage(3);
        }

        try {
            // Any failure, such as a core that is not ready or no account, is only logged at debug
            // level.
            ACRA.getErrorReporter().putCustomData("userId",
                    Integer.toString(AppContext.getInstance().account.getUserId()));
        } catch (Throwable t) {
            Log.d("BaseActivity", "Failed to set username in ACRA", t);
        }
        if (findViewById(R.id.titleBarInclude) != null) {
            RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.titleBarInclude);
            ViewGroup.LayoutParams titleBarLayoutParams = titleBar.getLayoutParams();
            // Multiplies the dimension by the user's font scale. For example, a 96 px bar at
            // fontScale 1.3 becomes 124 px after truncation.
            titleBarLayoutParams.height = (int) (getResources().getDimension(
                    R.dimen.title_bar_height)
                    * getResources().getConfiguration().fontScale);
            titleBar.setLayoutParams(titleBarLayoutParams);
        }
        if (serviceMonitor != null) {
            serviceMonitor.start(BaseActivity.this);
        }
        // Created only once across all screens and then only restarted.
        if (locationTracker == null) {
            locationTracker = createLocationTracker();
        }
        if (locationTracker != null) {
            locationTracker.start();
        }
    }

    /**
     * Lets other threads trigger a drawer rebuild; the adapter and ListView are changed on the UI
     * thread as Android requires.
     */
    public final void refreshDrawerAsync() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Integer activityBehaviour = null;
                if (BaseActivity.this instanceof FindGeneralActivity && getIntent() != null
                        && getIntent().getExtras() != null) {
                    if (IntentReceivers.getActivityContext(BaseActivity.this) != 0) {
                        activityBehaviour = IntentReceivers.getActivityContext(BaseActivity.this);
                    }
                }
                refreshDrawerMenu(BaseActivity.this.getClass().getSimpleName(),
                        (activityBehaviour == null ? -1 : activityBehaviour));
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (IntentReceivers.hasReceiver(data)) {
            final ResultReceiver rr = IntentReceivers.getFirstReceiver(data);
            // A null first receiver counts as not belonging to this screen.
            final boolean stopPropagation = (rr != null ? !rr.matchesActivity(this) : true);

            if (!stopPropagation) {
                if (onResultReceived(IntentReceivers.popReceiver(data), requestCode, resultCode, data)) {
                    return;
                }
            }
            if (resultCode == Activity.RESULT_OK) {
                if (IntentReceivers.hasReceiver(data)) {
                    // propagate result back
                    setResult(resultCode, data);
                    finish();
                }
            }
        }
    }

    /**
     * Invokes every receiver registered in this screen's intent for the result's class and returns
     * true if any returned true; later receivers still run after one has. A null result returns
     * false.
     */
    protected final boolean dispatchResult(Object result) {
        boolean stopPropagation = false;
        if (result != null) {
            final ResultReceiver[] receivers = IntentReceivers.findReceivers(getIntent(),
                    result.getClass());
            if (receivers != null && receivers.length != 0) {
                for (ResultReceiver rr : receivers) {
                    if (invokeResultReceiver(rr, result)) {
                        stopPropagation = true;
                    }
                }
            }
        }
        return stopPropagation;
    }

    /**
     * Calls the receiver class's static onResultReceived(ResultReceiver, Object) through
     * reflection with a null target, so the method must be static. getDeclaredMethod does not
     * search superclasses, so each receiver class must declare its own. A missing method fails the
     * JUnit assertion, whose error escapes this method; any other throwable is logged and yields
     * false.
     */
    protected static boolean invokeResultReceiver(ResultReceiver rr, Object result) {
        boolean stopPropagation = false;
        if (rr != null) {
            try {
                final Class<?> clazz = rr.getComponentClass();
                final Method m = clazz.getDeclaredMethod("onResultReceived",
                        new Class<?>[] { ResultReceiver.class, Object.class });
                // Needed because the required method is protected.
                m.setAccessible(true);
                stopPropagation = (Boolean) m.invoke(null, rr, result);
            } catch (NoSuchMethodException e) {
                Assert.assertTrue("Class '"
                        + rr.getComponentClass()
                        + "' must implement a 'protected static boolean onResultReceived(ResultReceiver resultReceiver, Object result)' method since it is registed as a result receiver.",
                        false);
            } catch (Throwable e) {
                DebugLog.error("Failed to invoke onResultReceived on class " + rr.getComponentClass(), e);
            }
        }
        return stopPropagation;
    }

    /**
     * Failures, such as a core that is not ready or a missing account, are only logged.
     */
    protected final void attachDelegates() {
        try {
            ((PurchaseListener) (AppContext.getInstance().account.getPurchaseListener())).setActivity(this);
            AppContext.getInstance();
            AppContext.getDelegate().attach(this);
        } catch (Exception e) {
            Log.w("BaseActivity", "Failed to attach to delegates", e);
        }
    }

    /**
     * Default static hook that receiver classes redeclare. Since reflection looks only at a
     * class's own methods, this inherited copy is not found for subclasses.
     */
    protected static boolean onResultReceived(ResultReceiver rr, Object result) {
        return false;
    }

    /**
     * Per-screen hook for onActivityResult; returning false lets the result keep propagating.
     */
    protected boolean onResultReceived(ResultReceiver rr, int requestCode, int resultCode, Intent data) {
        return false;
    }

    @SuppressLint("InlinedApi")
    public final void handleServiceMessage(Message msg) {
        switch (msg.what) {
            case 2:
                // Narrowed to a byte, so for example arg2 = 246 becomes -10, which matches the
                // case -10 test below.
                final byte code = (byte) msg.arg2;
                switch (code) {
                    case 60:
                        // Code 60 opens setup, clearing the activities above it.
                        Intent i = new Intent(BaseActivity.this, SetupActivity.class);
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(i);
                        break;
                    case 61:
                        final OnClickListener cancelListener = new OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        };

                        final OnClickListener continueListener = new OnClickListener() {

                            public void onClick(DialogInterface dialog,
                                    int which) {
                                final Intent intent = IntentReceivers
                                        .startActivityWithReceivers(BaseActivity.this,
                                                ShopActivity.class);
                                startActivity(intent);
                            }
                        };

                        // No dialog is shown on a finishing screen, and any failure showing it is
                        // dropped.
                        if (!isFinishing()) {
                            try {
                                final AlertDialog dialog = createConfirmDialog(null,
                                        TextUtil.errorMessage(code, msg.obj), R.string.BUTTON_CANCEL, cancelListener,
                                        R.string.GENERAL_CONTINUE, continueListener);
                                dialog.show();
                            } catch (Throwable e) {
                            }
                        }
                        break;
                    case 68:
                        if (!(this instanceof SetupActivity)) {
                            Intent setupIntent = new Intent(BaseActivity.this, SetupActivity.class);
                            // The state extra is written as a short, so the receiver must read it
                            // as a short.
                            setupIntent.putExtra("state", (short) 4);
                            setupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            // On Honeycomb and later the whole task is cleared so setup becomes
                            // the only screen; this screen finishes either way.
                            if (DeviceInfo.hasHoneycomb) {
                                setupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                setupIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            }
                            startActivity(setupIntent);
                            finish();
                        }
                        break;
                    case 67:
                        // obj must be a String array, and its first element is stored as the
                        // receipt. The spinner shown has no request attached, so cancelling it
                        // only finishes this screen.
                        String[] receiptData = (String[]) msg.obj;
                        AppContext.getInstance().account.setReceipt(receiptData[0]);
                        showSpinnerAndCancel(null, TextUtil.getText(323), null);
                        ((PurchaseListener) (AppContext.getInstance().account.getPurchaseListener())).setActivity(this);
                        break;
                    case 70:
                        Toast toast = Toast.makeText(this, (String) msg.obj, Toast.LENGTH_LONG);
                        toast.show();
                        break;
                    case 73:
                        final Intent intent = IntentReceivers.startActivityWithReceivers(BaseActivity.this, ShopActivity.class);
                        startActivity(intent);
                        break;
                    // Code -13 only removes the spinner, with no message.
                    case -13:
                        dismissProgress();
                        break;
                    default:
                        // Other codes close the spinner and toast the error when a network is
                        // available. Code -10 stays silent on the map and guidance screens.
                        // Without a network a generic communication-failure toast is shown
                        // instead.
                        dismissProgress();
                        if (ActivityUtils.isNetworkAvailable(this)) {
                            if ((this instanceof ShowMapActivity
                                    || this instanceof GuidanceActivity)
                                    && code == -10) {
                                break;
                            }

                            Toast errorToast = Toast.makeText(this, TextUtil.errorMessage(code, msg.obj),
                                    Toast.LENGTH_SHORT);
                            errorToast.show();
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.INFO_NETWORK_COMMUNICATION_FAILURE),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
            case 3:
                final AppSettings appSettings = AppSettings.getInstance();
                if (appSettings.setupComplete) {
                    if (appSettings.latestVersion != 0) {
                        // The prompt repeats at most once per 24 × 60 × 60 × 1000 = 86,400,000 ms,
                        // and only while the user has not chosen not to be asked.
                        final boolean askForUpdate = appSettings.askForUpgrade
                                && appSettings.lastUpgradePrompt < System.currentTimeMillis() - (24 * 60 * 60 * 1000);
                        if (askForUpdate) {
                            // Stamped in memory when shown. It is saved only when a button that
                            // calls save is pressed ("don't ask" or download).
                            appSettings.lastUpgradePrompt = System.currentTimeMillis();
                            AlertDialog.Builder upgradeDialog = createDialogBuilder(appSettings.upgradeTitle,
                                    appSettings.upgradeMessage);
                            upgradeDialog.setNegativeButton(R.string.UPGRADE_DONT_ASK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    appSettings.askForUpgrade = false;
                                    appSettings.save();
                                }
                            });
                            upgradeDialog.setNeutralButton(R.string.BUTTON_LATER, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            });
                            upgradeDialog.setPositiveButton(R.string.BUTTON_DOWNLOAD, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    appSettings.lastUpgradePrompt = System.currentTimeMillis();
                                    appSettings.save();
                                }
                            });
                            upgradeDialog.setOnCancelListener(new OnCancelListener() {
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                            AlertDialog alertDialog = upgradeDialog.create();
                            alertDialog.show();
                            // After an upgrade prompt this pass stops, leaving pending server
                            // messages for a later message 3, such as the one onResume sends when
                            // the queue is not empty.
                            break;
                        }
                    }
                }

                // Handle server messages.
                Vector<ServerMessage> pendingMessages = BillingHelper.pendingMessages;
                // Shows only the head of the queue per pass; messages of type 4 and 5 are not
                // displayed but are still removed. Closing a dialog sends message 3 again, which
                // moves on to the next message, so queued messages appear one after another.
                if (pendingMessages.size() > 0) {
                    ServerMessage message = pendingMessages.elementAt(0);
                    if (message.type != 4 && message.type != 5) {
                        AlertDialog messageDialog = createDialogWithListener(message.title,
                                message.text,
                                R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.sendEmptyMessage(3);
                                    }
                                });
                        messageDialog.setOnDismissListener(new OnDismissListener() {
                            public final void onDismiss(DialogInterface dialog) {
                                handler.sendEmptyMessage(3);
                            }
                        });
                        if (!isFinishing()) {
                            try {
                                messageDialog.show();
                            } catch (Throwable e) {
                            }
                        }
                    }
                    // Remove processed message.
                    BillingHelper.removeMessages(1);
                }
                break;
            case 6:
                /* do nothing */
                break;
            case 8:
                errorDialog = createDialogWithListener(
                        null,
                        getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE),
                        R.string.BUTTON_OK,
                        new OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                            }
                        });
                if (!isFinishing()) {
                    try {
                        errorDialog.show();
                    } catch (Throwable e) {
                    }
                }
                break;
            case 4:
                // obj must be a Boolean. Nothing happens unless the detected state changed and the
                // user allows asking. For example, stored false and message true saves true and,
                // if abroad mode is off, asks to activate it; a second true message does nothing.
                final boolean isAbroadMode = (Boolean) msg.obj;
                final AppSettings settings = AppSettings.getInstance();

                if (settings.abroadDetected != isAbroadMode && settings.askAbroadMode) {
                    settings.abroadDetected = isAbroadMode;
                    settings.save();

                    if (isAbroadMode) {
                        // Ask if abroad mode should be used.
                        if (!settings.isAbroadMode()) {
                            AlertDialog dialog = createConfirmDialog(
                                    getString(R.string.INFO_ACTIVATE_ABROAD_MODE_QUESTION),
                                    getString(R.string.GENERALSETTINGS_ABROAD_MODE_DESCRIPTION),
                                    R.string.BUTTON_IGNORE,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }, R.string.BUTTON_ACTIVATE,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            settings.setAbroadMode(true);
                                            settings.save();
                                            dialog.dismiss();
                                        }
                                    });

                            if (!isFinishing()) {
                                dialog.show();
                            }
                        }
                    } else {
                        // Stop using abroad mode.
                        if (settings.isAbroadMode()) {
                            settings.setAbroadMode(false);
                            settings.save();
                            showToastResource(R.string.INFO_ABROAD_MODE_TURNED_OFF);
                        }
                    }
                }
                break;
            case 5:
                // Refills the travel plan list from the current route's stops; other screens
                // ignore this message.
                if (this instanceof TravelPlanActivity) {
                    ((TravelPlanActivity) this).populateList(AppContext.getInstance().navigationState.getRoute()
                            .getStops());
                }
                break;
            default:
                // The error text comes from arg2 narrowed to a byte, in the same way as in the
                // what = 2 case.
                showErrorDialog(TextUtil.errorMessage((byte) msg.arg2, msg.obj));
                break;
        }
    }

    /**
     * Subclasses can override this to show errors differently; showError and the default message
     * case go through it.
     */
    protected void showErrorDialog(String error) {
        showAlertDialog(null, error);
    }

    /** Dismisses the dialogs this screen keeps: the alert, the error and the progress dialog. */
    public void dismissDialogs() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        if (errorDialog != null) {
            errorDialog.dismiss();
        }
        dismissProgress();
    }

    public void showMessage(String title, String message) {
        showAlertDialog(title, message);
    }

    public void showError(String message) {
        showErrorDialog(message);
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public final void showToastResource(int resource) {
        Toast.makeText(this, resource, Toast.LENGTH_SHORT).show();
    }

    /**
     * Uses the alert icon and a single negative button labelled OK with no listener, which just
     * closes the dialog. The dialog is stored so dismissDialogs and onStop can close it.
     */
    public final void showAlertDialog(String title, String message) {
        alertDialog = createIconDialog(title, message,
                android.R.drawable.ic_dialog_alert, R.string.BUTTON_OK, null);
        try {
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception e) {
            Log.d("BaseActivity", "Unable to show alert dialog.");
        }
    }

    /**
     * Buttons take literal strings rather than resource ids; the result is stored in alertDialog
     * like showAlertDialog's.
     */
    public final void showTwoButtonDialog(String title, String message,
            String buttonPos, DialogInterface.OnClickListener buttonPosListener,
            String buttonNeg, DialogInterface.OnClickListener buttonNegListener) {

        AlertDialog.Builder builder = createDialogBuilder(title, message);

        builder.setNegativeButton(buttonNeg, buttonNegListener);
        builder.setPositiveButton(buttonPos, buttonPosListener);
        alertDialog = builder.create();
        try {
            if (!isFinishing()) {
                alertDialog.show();
            }
        } catch (Exception e) {
            Log.d("BaseActivity", "Unable to show alert dialog.", e);
        }
    }

    /**
     * This dialog is neither stored nor checked against isFinishing, so onStop does not dismiss
     * it.
     */
    protected final void showInfoDialog(String title, String message) {
        createIconDialog(title, message, android.R.drawable.ic_dialog_info,
                R.string.BUTTON_OK, null).show();

    }

    /**
     * Built but not shown; the OK button just closes it.
     */
    public final AlertDialog createAlertDialog(String title, String message, int okButton) {
        return createDialogWithListener(title, message, okButton, null);
    }

    protected final AlertDialog createDialogWithListener(String title, String message, int okButton,
            DialogInterface.OnClickListener okButtonListener) {
        return createIconDialog(title, message, android.R.drawable.ic_dialog_alert, okButton,
                okButtonListener);
    }

    protected final AlertDialog createCancellableDialog(String title, String message,
            int cancelButton, DialogInterface.OnClickListener cancelButtonListener, int okButton,
            DialogInterface.OnClickListener okButtonListener, OnCancelListener onCancelListener) {
        Builder builder = createDialogBuilder(null, message);
        builder.setOnCancelListener(onCancelListener);
        builder.setNegativeButton(R.string.BUTTON_CANCEL, cancelButtonListener);
        builder.setPositiveButton(R.string.BUTTON_OK, okButtonListener);

        return builder.create();
    }

    /**
     * The alert icon is set only with a title, as the icon is drawn in the title area. Cancel maps
     * to the negative button and OK to the positive one.
     */
    public final AlertDialog createConfirmDialog(String title, String message, int cancelButton,
                                                 DialogInterface.OnClickListener cancelButtonListener, int okButton,
                                                 DialogInterface.OnClickListener okButtonListener) {
        Builder builder = createDialogBuilder(title, message);
        if (title != null) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        builder.setNegativeButton(cancelButton, cancelButtonListener);
        builder.setPositiveButton(okButton, okButtonListener);

        return builder.create();
    }


    /** A confirmation whose cancel button, like Back, cancels it: cancelListener runs either way. */
    public final AlertDialog createConfirmDialog(String title, String message, int cancelButton,
            OnCancelListener cancelListener, int okButton, DialogInterface.OnClickListener okButtonListener,
            DialogInterface.OnDismissListener dismissListener) {
        Builder builder = createDialogBuilder(title, message);
        builder.setNegativeButton(cancelButton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Turning the negative click into cancel routes it to cancelListener, and every
                // close then reaches dismissListener.
                dialog.cancel();
            }
        });
        builder.setPositiveButton(okButton, okButtonListener);
        builder.setOnCancelListener(cancelListener);
        builder.setOnDismissListener(dismissListener);
        return builder.create();
    }

    public final AlertDialog createThreeButtonDialog(String title, String message,
                                                     int negativeButton, DialogInterface.OnClickListener negativeButtonListener, int positiveButton,
                                                     DialogInterface.OnClickListener positiveButtonListener, int neutralButton,
                                                     DialogInterface.OnClickListener naturalButtonListener
                                                     ) {
        Builder builder = createDialogBuilder(title, message);
        if (title != null) {
            builder.setIcon(android.R.drawable.ic_dialog_alert);
        }
        builder.setNegativeButton(R.string.BUTTON_CANCEL, null);
        builder.setNeutralButton(R.string.INFO_INTERMEDIATE, positiveButtonListener);
        builder.setPositiveButton(R.string.INFO_FINAL, naturalButtonListener);

        return builder.create();
    }

    /**
     * Any icon ≥ 0 is applied, and a negative value such as -1 omits it. The single button is a
     * negative button with the caller's label.
     */
    protected final AlertDialog createIconDialog(String title, String message,
            int icon, int cancelButton, DialogInterface.OnClickListener cancelButtonListener) {

        Builder builder = createDialogBuilder(title, message);

        if (icon >= 0) {
            builder.setIcon(icon);
        }

        builder.setNegativeButton(cancelButton, cancelButtonListener);

        return builder.create();
    }

    /**
     * From Honeycomb on, dialogs use the app theme. A null title or message is left out instead of
     * being set.
     */
    public final Builder createDialogBuilder(String title, String message) {
        AlertDialog.Builder builder = null;
        if (DeviceInfo.hasHoneycomb) {
            builder = new AlertDialog.Builder(this, R.style.AppDialogTheme);
        } else {
            builder = new AlertDialog.Builder(this);
        }

        if (title != null) {
            builder.setTitle(title);
        }

        if (message != null) {
            builder.setMessage(message);
        }

        return builder;
    }

    /**
     * Error 16 offers either viewing the route without turn-by-turn or opening the shop. The
     * dialog is created through runOnUiThread so this method can be called from any thread. Every
     * other error closes the spinner and leaves the message to AppContext.
     */
    public void handleServiceEvent(BillingHelper request, int requestId, byte errorCode, Object data) {
        if (errorCode == 16) {
            final OnClickListener shopListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Billing state is reset before the shop opens.
                    BillingManager.getInstance().reset();
                    final Intent intent = IntentReceivers.startActivityWithReceivers(BaseActivity.this, ShopActivity.class);
                    startActivity(intent);
                }
            };
            final OnClickListener viewRouteListener = new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Needs destinationPlace to have been set before the request; without it "view
                    // route" only closes the dialog.
                    if (destinationPlace != null) {
                        Vector<Destination> place = new Vector<Destination>();
                        place.add(destinationPlace);
                        final BaseActivity self = BaseActivity.this;
                        FlurryAgent.logEvent("Drive to", true);
                        final BillingHelper routeRequest = AppContext.getInstance().navigationState.createRouteRequest(
                                null,
                                place, 0, false, null,
                                false, false,
                                1, false);
                        // Starts routing to the single destination, with this screen driving
                        // DetourController.
                        DetourController.getInstance().start(self, routeRequest);
                    }
                    return;
                }
            };
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog tbtDialog = createConfirmDialog(
                            null,
                            getString(R.string.INFO_YOU_HAVE_NOT_PURCHASED_TBT_NAVIGATION),
                            R.string.INFO_VIEW_ROUTE,
                            viewRouteListener,
                            R.string.MOBILE_SHOP_MY_SHOP,
                            shopListener);
                    tbtDialog.show();
                }
            });
        } else {
            dismissProgress();
            AppContext.getInstance().showError(errorCode, data);
        }
    }

    /**
     * A cancel from the dialog also cancels helper (when present) and finishes this screen.
     */
    public final void showSpinnerAndCancel(String title, String message, final BillingHelper helper) {
        showProgressDialog(null, message, helper, true, true);
    }

    protected final void showBlockingProgress(String title, String message, final BillingHelper helper, boolean mayBeCancelled) {
        showProgressDialog(null, message, helper, true, true);
    }

    /**
     * In the cancellable form the Cancel button and Back both close the dialog, cancel helper and,
     * if finshActivityOnCancel, finish the screen. The other form is a spinner that Back cannot
     * close and that ignores helper and the finish flag.
     */
    protected final void showProgressDialog(String title, String message, final BillingHelper helper, boolean mayBeCancelled, final boolean finshActivityOnCancel) {
        if (mayBeCancelled) {
            progressDialog = createProgressDialog(title, message);
            progressDialog.setButton(getString(R.string.BUTTON_CANCEL),
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dismissProgress();
                            if (helper != null) {
                                helper.cancel();
                            }
                            if (finshActivityOnCancel) {
                                finish();
                            }
                        }
                    });
            progressDialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                    dismissProgress();
                    if (helper != null) {
                        helper.cancel();
                    }
                    if (finshActivityOnCancel) {
                        finish();
                    }
                }
            });
            progressDialog.show();
        } else {
            progressDialog = showSpinnerDialog(this, title, message,
                    false, false, null);
        }
    }

    /**
     * Locks on the dialog object while dismissing and clearing it, so repeated calls are harmless.
     * A dismiss that fails because the window is gone is logged.
     */
    public final void dismissProgress() {
        if (progressDialog != null) {
            synchronized (progressDialog) {
                try {
                    progressDialog.dismiss();
                }
                catch (Throwable e) {
                    Log.e("BaseActivity", "Failed to dismiss progress dialog, activity closed", e);
                }
                progressDialog = null;
            }
        }
    }
    /**
     * Themed from Honeycomb on like the alert dialogs; it is returned unshown and with no buttons.
     */
    public final ProgressDialog createProgressDialog(String title, String message) {
        ProgressDialog dialog = null;
        if (DeviceInfo.hasHoneycomb) {
            dialog = new ProgressDialog(this, R.style.AppDialogTheme);
        } else {
            dialog = new ProgressDialog(this);
        }
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);

        return dialog;
    }
    /**
     * Shown immediately, not indeterminate and not cancellable, so the caller must keep the
     * returned dialog and dismiss it.
     */
    public static ProgressDialog showSpinner(final Context context, final CharSequence title,
            final CharSequence message) {
        return showSpinnerDialog(context, title, message, false, false,
                null);
    }

    public static ProgressDialog showSpinnerDialog(final Context context, final CharSequence title,
            final CharSequence message, final boolean indeterminate,
            final boolean cancelable, final DialogInterface.OnCancelListener cancelListener) {

        ProgressDialog dialog = null;
        if (DeviceInfo.hasHoneycomb) {
            dialog = new ProgressDialog(context, R.style.AppDialogTheme);
        } else {
            dialog = new ProgressDialog(context);
        }
        if (title != null) {
            dialog.setTitle(title);
        }
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        dialog.show();

        return dialog;
    }

    @Override
    protected void onStop() {
        // Ends the analytics session opened in onStart, then dismisses and clears every tracked
        // dialog so none stays attached to a window that is no longer visible.
        super.onStop();
        FlurryAgent.onEndSession(this);

        if (errorDialog != null) {
            errorDialog.dismiss();
            errorDialog = null;
        }
        if (alertDialog != null) {
            alertDialog.dismiss();
            alertDialog = null;
        }
        if (progressDialog != null) {
            synchronized (progressDialog) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location reporting to the analytics is turned off when Application.isBlackBerry10 or
        // Application.isSimulator is set.
        if (Application.isBlackBerry10 || Application.isSimulator)
            FlurryAgent.setReportLocation(false);

        FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
    }

    @Override
    protected void onDestroy() {
        // A StartupTask still running must not start its intent for a screen that is gone. The
        // delegates are detached again, and failures are only logged.
        super.onDestroy();
        if (((Application) getApplication()).getStartupTask() != null) {
            ((Application) getApplication()).getStartupTask().startIntentOnFinish = false;
        }
        try {
            AppContext.getDelegate().detach(this);
            ((PurchaseListener) (AppContext.getInstance().account.getPurchaseListener())).clearActivity(this);
        } catch (Exception e) {
            Log.w("BaseActivity", "Failed to detach delegates", e);
        }
    }
    /**
     * getActivityBehaviour reads this extra back and returns 0 when it is absent.
     */
    public static void setActivityBehaviour(Intent intent, int drawerActionBarItemId) {
        intent.putExtra("activityBehaviour", drawerActionBarItemId);
    }

    protected final int getActivityBehaviour() {
        return getIntent().getIntExtra("activityBehaviour", 0);
    }

    protected final SharedPreferences getPrefs() {
        // The file name is the subclass's canonical name, so every screen class gets its own
        // private preferences.
        return getSharedPreferences(this.getClass().getCanonicalName(), MODE_PRIVATE);
    }

    protected static String qualifyName(String name) {
        // For example, "X" becomes "se.pridatra.android.client.X".
        return "se.pridatra.android.client." + name;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Asks for a 32-bit RGBA window surface rather than the device default format.
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    protected final void suppressPauseFlag() {
        suppressPause = true;
    }

    protected void openUrl(final String url) {
        Intent myIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(myIntent);
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        // The delegate sees the new title before the framework applies it.
        actionBarDelegate.onTitleChanged(title);
        super.onTitleChanged(title, color);
    }

    /**
     * A null title hides the label; if the layout has no label, nothing happens.
     */
    public final void setTitleLabel(CharSequence title) {
        TextView textView = (TextView) findViewById(R.id.titleLabel);
        if (textView != null) {
            if (title != null) {
                textView.setVisibility(View.VISIBLE);
                textView.setText(title);
            } else {
                textView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Does nothing when the layout has no titleBar view.
     */
    public final void setTitleBarVisible(boolean visible) {
        if (findViewById(R.id.titleBar) != null) {
            if (visible) {
                ((RelativeLayout) findViewById(R.id.titleBarInclude)).setVisibility(View.VISIBLE);
            } else {
                ((RelativeLayout) findViewById(R.id.titleBarInclude)).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Map creator follows the mode only when enabled in settings and supported; the settings are
     * saved after both changes.
     */
    public static void applyAbroadMode(boolean active) {
        final AppSettings settings = AppSettings.getInstance();
        settings.setAbroadMode(active);

        if (settings.mapCreatorEnabled && TextUtil.isMapCreatorSupported()) {
            MapCreatorControl.setEnabled(active);
            MapCreatorControl.apply();
        }
        settings.save();
    }

    /**
     * Returns true only for a registered account with setup complete. An unregistered account
     * marks setup incomplete, saves, and opens setup; a registered one with setup incomplete opens
     * setup with state 2. The optional intent travels as overrideIntent. Map creator loading then
     * starts either way, with its messages going to this screen's handler.
     */
    boolean handleSetupRedirect(Intent intent) {
        boolean b = true;
        if (!AppContext.getInstance().account.isRegistered()) {
            b = false;
            AppSettings.getInstance().setupComplete = false;

            AppSettings.getInstance().save();
            final Intent i = new Intent(this, SetupActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (intent != null) {
                i.putExtra("overrideIntent", intent);
            }
            startActivity(i);
        } else {
            if (!AppSettings.getInstance().setupComplete) {
                b = false;
                Intent i = new Intent(this, SetupActivity.class);
                i.putExtra("state", (short) 2);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (intent != null) {
                    i.putExtra("overrideIntent", intent);
                }
                startActivity(i);
            }
        }
        if (MapCreatorControl.isAvailable() && TextUtil.isMapCreatorSupported()
                && !LoadingManager.getInstance().isLoaded()) {
            DebugLog.log("Start Application Gui - Map Creator run synch");
            // Loading gets a timeout of 3000 and posts its messages to this screen's handler.
            LoadingManager.getInstance().setTimeout(3000);
            LoadingManager.getInstance().start(handler);
        } else if (!MapCreatorControl.isAvailable() || !TextUtil.isMapCreatorSupported()) {
            MapCreatorControl.setEnabled(false);
        }
        return b;
    }

    /**
     * Replaces the shared tracker with one bound to the given provider, stopping the old one
     * first.
     */
    static void startLocationTracking(String locationProvider) {
        // Stop old tracking.
        locationTracker.stop();
        // Start new tracker with updated location provider.
        locationTracker = new LocationTrackerImpl(locationProvider);
        locationTracker.start();
    }

    /**
     * Clears the stored provider before creating a new tracker, so the replacement starts from
     * createLocationTracker's default.
     */
    final void restartLocationTracking() {
        // stop current
        locationTracker.stop();
        LocationTrackerImpl.clearProvider();
        locationTracker = createLocationTracker();
        locationTracker.start();
    }

    /**
     * Overridable factory used by onResume and restartLocationTracking.
     */
    LocationTracker createLocationTracker() {
        return new LocationTracker((LocationManager) getSystemService(Context.LOCATION_SERVICE));
    }

    /**
     * Safe to call from any thread, since the view is updated on the UI thread; the text is shown
     * after a © sign.
     */
    public final void showCopyright(final String copyrightText) {
        runOnUiThread(new Runnable() {
            public void run() {
                ((TextView) findViewById(R.id.mapCopyrightText))
                        .setText("\u00a9" + copyrightText);
            }
        });
    }

    /**
     * Updates the ruler label and distance on the UI thread, then requests a redraw of the ruler
     * view.
     */
    public final void showRuler(final int meters, final String text) {
        runOnUiThread(new Runnable() {
            public void run() {
                MapRulerView mapRulerView = (MapRulerView) findViewById(R.id.mapRulerView);
                TextView mapRulerText = (TextView) findViewById(R.id.mapRulerText);
                mapRulerText.setText(text);
                mapRulerView.setDistance(meters);
                mapRulerView.postInvalidate();
            }
        });
    }
}
