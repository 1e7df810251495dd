/*
 * Shows the OpenGL map and sets it up in one of several modes. onCreate picks the mode either from
 * an external VIEW intent, which goes through handleExternalIntent, or from bundle keys in the
 * saved state or launch extras. These keys ask for a destination, a traffic disruption, a detour,
 * the route, the alternative route overview, or just a restored center. Objects cross the bundle
 * as integer keys into ObjectRegistry: onSaveInstanceState registers them and onCreate releases
 * them. onResume attaches the engine to the GL view and registers routesReceiver in overview mode,
 * and onPause pauses both and unregisters it. The shared handler carries banner bitmaps, loading
 * completion and the delayed reveal of the ad close button, and the Flurry callbacks decide which
 * ads appear.
 */
package se.pridatra.android.client.activity;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.google.android.gcm.GCMRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.Callable;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.data.loading.LoaderSupport;
import se.pridatra.android.data.loading.LoadingManager;
import se.pridatra.android.client.Application;
import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.actionbar.CompatMode;
import se.pridatra.android.client.actionbar.HoneycombMode;
import se.pridatra.android.client.actionbar.LegacyMode;
import se.pridatra.android.client.config.AppConfig;
import se.pridatra.android.client.ClientStrings;
import se.pridatra.android.client.services.NavigationListener;
import se.pridatra.android.client.opengl.GLSurfaceViewTouch;
import se.pridatra.android.client.opengl.MapListener;
import se.pridatra.android.client.opengl.NavigationGLEngine;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.RouteController;
import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.android.client.widget.AutoResizeTextView;
import se.pridatra.android.client.widget.EllipsisListener;
import se.pridatra.android.client.widget.EllipsisTextView;
import se.pridatra.android.client.widget.MapPopupView;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.route.Address;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.sound.route.plan.Route;
import se.pridatra.sound.route.traffic.DetourInfo;
import se.pridatra.sound.route.traffic.Disruption;

/**
 * Main map display activity. Shows the plain map, a destination, a route,
 * the alternative routes overview or traffic information on the map.
 */
public class ShowMapActivity extends BaseActivity implements FlurryAdListener, NavigationListener, MapListener {

    /**
     * Created in onCreate only when still null, and used by nearly every method below. onDestroy
     * hands its release to the engine's own queueEvent.
     */
    public NavigationGLEngine mapController;
    /**
     * Built in onCreate around the shared handler, so messages it sends reach handleMessage. The
     * banner click sends it event 2403 and a failed ad fetch sends 2407. onPause cancels it.
     */
    RouteController adHelper;
    /**
     * Their enabled state is recomputed by updateZoomButtons after each click.
     */
    Button zoomInButton, zoomOutButton;
    ArrayList pendingItems = new ArrayList();

    // THREADING
    // /////////////////////////////////////////////////////////////////
    /**
     * Map specific messages handler.
     */
    Handler handler = new Handler() {
        @Override
        public final void handleMessage (Message msg) {
            // Message 2406 carries a Bitmap in obj, which becomes the banner image. The null check
            // covers a message that arrives before onCreate has assigned addButton.
            if (msg.what == 2406 && addButton != null) {
                addButton.setVisibility(View.VISIBLE);
                addButton.setImageBitmap((Bitmap)msg.obj);
            }
            // onResume opens loadingDialog when it hands this handler to LoadingManager, and this
            // branch closes that spinner and redraws the map.
            if (msg.what == 6) {
                if (loadingDialog != null) loadingDialog.dismiss();
                if (mapController != null) mapController.refreshView();
            }
            // Ads start appearing as close button can now exist as well
            if (msg.what == 7) {
                // hideClientAd sends this message 3000 ms after it shows the overlay, so the close
                // button appears only after that delay.
                findViewById(R.id.closeAdLayout).setVisibility(View.VISIBLE);
            }
        }
    };
    /**
     * Shown only through message 2406. A click logs to Flurry and forwards event 2403 to adHelper.
     */
    ImageButton addButton;
    /**
     * Looked up in onCreate and again in onResume if still null. Each resume gives it the engine
     * before calling its onResume.
     */
    private GLSurfaceViewTouch mapView;
    /**
     * Container that Flurry renders received ads into in spaceDidReceiveAd. shouldDisplayAd logs
     * its visibility.
     */
    private FrameLayout adSpace;
    /**
     * -1 matches no Configuration orientation value, so the first onConfigurationChanged always
     * counts as a change.
     */
    private int orientation = -1;
    /**
     * Assigned in onCreate when showBottomBar is set. Because it is static, every instance of the
     * activity shares it and it holds the last assigned button.
     */
    private static RadioButton bottomRadio;
    private static int defaultIndex=-1;
    
    /**
     * onCreate sends this action and onResume filters on it, so the overview's own broadcast
     * reaches routesReceiver.
     */
    public static String trafficUpdateAction = "BROADCAST_ALTERNATIVE_ROUTE_TRAFFIC_UPDATE";
    
    /** Updates the alternative route summary when a traffic update is broadcast. */
    private BroadcastReceiver routesReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Registered only in onResume, for the alternative route overview.
			LinearLayout alternativeRoutesView = (LinearLayout)findViewById(R.id.alternativeRoutesView);
		    // All views are looked up inside the overview panel that onCreate made visible.
		    AutoResizeTextView routeTimeLength = (AutoResizeTextView)alternativeRoutesView.findViewById(R.id.routeTimeLength);
		    TextView routeVia = (TextView)alternativeRoutesView.findViewById(R.id.routeVia);
		    final EllipsisTextView routeTrafficDelay = (EllipsisTextView)alternativeRoutesView.findViewById(R.id.routeTrafficDelay);
		    TextView loadingText = (TextView)alternativeRoutesView.findViewById(R.id.loadingText);
		    // Removes the "Loading..." text that onCreate put up, since real values follow.
		    loadingText.clearAnimation();
		    loadingText.setVisibility(View.GONE);
		    // Distance and time are read fresh from the shared navigation state on each broadcast,
		    // so the summary follows whatever route is current.
		    String distance = TextUtil.formatDistanceFull (AppContext.getInstance().navigationState.getRemainingDistance(), false, false, false);
		    String time = TextUtil.formatElapsed(AppContext.getInstance().navigationState.getRemainingTime());
		    final Route route = AppContext.getInstance().navigationState.getRoute();
		    // With no route the via line is left empty rather than failing.
		    String viaDesc = "";  
		    if (route != null) {
		    	viaDesc = route.description;
		    }
		    // Bold time followed by the distance in parentheses: for time T and distance D the
		    // text reads T in bold, then " (D)".
		    routeTimeLength.setText(Html.fromHtml("<b>"+time+"</b> (" + distance + ")"));
		    routeTimeLength.setVisibility(View.VISIBLE);
		    routeVia.setText(viaDesc);
		    routeVia.setVisibility(View.VISIBLE);		    
		    // No delay line is shown while the route is still loading or when traffic is switched
		    // off.
		    if (AppContext.getInstance().navigationState.isLoading() || !AppSettings.getInstance().isTrafficEnabled()) {
		    	routeTrafficDelay.setVisibility(View.GONE);
		    } else {
		    	int trafficDelay = AppContext.getInstance().navigationState.getTrafficDelay();
		    	// A delay below 60, e.g. 45, shows the no-delay text, and the tag is cleared so no
		    	// earlier listener rewrites it. A delay of 60 or more is formatted.
		    	if (trafficDelay < 60) {
		    		routeTrafficDelay.setText(getResources().getString(R.string.TRAFFIC_NO_TRAFFIC_DELAYS));
		    		routeTrafficDelay.setTag(null);
                } else {
			    	// The tag holds the delay string just shown. Each broadcast adds another
			    	// listener, and only the one whose captured string equals the current tag
			    	// acts.
			    	final String delayString = TextUtil.formatElapsed(trafficDelay);
			    	routeTrafficDelay.setText(TextUtil.formatMessage(847, delayString));
			    	routeTrafficDelay.setTag(delayString);
			    	routeTrafficDelay.addEllipsisListener(new EllipsisListener() {
		                @Override
		                public void onEllipsisChanged(boolean ellipsized) {
		                    // When message 847 does not fit and gets ellipsized, it is swapped for
		                    // message 846 with the same delay string. The tag check stops
		                    // listeners from older broadcasts from overwriting newer text.
		                    if (ellipsized && delayString.equals(routeTrafficDelay.getTag())) {
		                    	routeTrafficDelay.setText(TextUtil.formatMessage(846, delayString));
		                    }
		                }
		            });
		    	}
		    	// Becomes visible in both the no-delay and the delay case.
		    	routeTrafficDelay.setVisibility(View.VISIBLE);		    	
		    }
		}
	};
	
    /**
     * Disables the zoom button whose limit has been reached, otherwise enables
     * both. Returns true if both buttons are enabled.
     */
    private boolean updateZoomButtons() {
        // At a limit only that limit's button is disabled, and the other is enabled. If minZoom
        // equals maxZoom, only zoom in is disabled.
        boolean enabled = false;
        if (mapController.getZoom() >= mapController.maxZoom) {
            zoomInButton.setEnabled(false);
            zoomOutButton.setEnabled(true);
        } else if (mapController.getZoom() <= mapController.minZoom) {
            zoomOutButton.setEnabled(false);
            zoomInButton.setEnabled(true);
        } else {
            zoomOutButton.setEnabled(true);
            zoomInButton.setEnabled(true);
            enabled = true;
        }
        // Both zoom click listeners in onCreate ignore this return value.
        return enabled;
    }

    /** Re-places the ad overlay when the orientation changes */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a real orientation change turns off auto-rotation and re-places the close button
        // after the next layout.
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;

            if (mapController != null) {
                mapController.setAutoRotate(false);
            }
            centerOverlayOnLayout();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When ensureInitialized returns false nothing below runs, so mapController, mapView and
        // the buttons stay unset. onResume checks the same call before it uses them.
        if (ensureInitialized()) {

            if (actionBarDelegate instanceof HoneycombMode) {
            	getActionBar().setDisplayShowTitleEnabled (false);
            }
            // Opens the home screen in a new task. Setup of this activity still continues.
            if (getIntent().getBooleanExtra("GoToLauncher", false)) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            // Not for emulator
            if (!Build.FINGERPRINT.startsWith("generic")) {
                Application.init(this);
            }

            Intent intent = getIntent();
            if (intent != null && intent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false)) {
                FlurryAgent.logEvent("Started app from push notification");
            }

            // Only pre-Honeycomb devices drop the title for the overview. requestWindowFeature has
            // to run before setContentView below, or Android throws.
            if (!DeviceInfo.hasHoneycomb) {
                if (getIntent().getBooleanExtra("showAlternativeRouteOverview", false)) {
                    // hide the title bar
                    requestWindowFeature(Window.FEATURE_NO_TITLE);
                }
            }
            super.setContentView(R.layout.activity_show_map);

            // On the native action bar the home icon becomes a menu image. setHomeButtonEnabled is
            // only called on Ice Cream Sandwich and later.
            if (actionBarDelegate instanceof HoneycombMode) {
                getActionBar().setDisplayHomeAsUpEnabled(false);
                if (DeviceInfo.hasIceCreamSandwich)
                    getActionBar().setHomeButtonEnabled(true);
                ImageView iv = (ImageView)findViewById(android.R.id.home);
                iv.setImageResource(R.drawable.menu_actionbar);
            }

            trackScreen(getClass().getSimpleName(), -1);
            // A previously created engine is kept instead of being replaced.
            if (mapController == null) mapController = new NavigationGLEngine(this);
            mapView = (GLSurfaceViewTouch)findViewById(R.id.navigation_view);
            // Keeps the screen on while this activity's window is showing.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            final View noteLabel = findViewById(R.id.map_note_label);
            
            // The engine gets the note label as its popup for map items.
            mapController.setPopupView((MapPopupView)noteLabel);

            zoomInButton = (Button)findViewById(R.id.zoom_in_button);
            zoomInButton.setOnClickListener(new OnClickListener() {
                public void onClick (View v) {
                    mapController.zoomIn();
                    // Each zoom step re-checks the limits so the buttons follow the new zoom.
                    updateZoomButtons();
                }
            });

            zoomOutButton = (Button)findViewById(R.id.zoom_out_button);
            zoomOutButton.setOnClickListener(new OnClickListener() {
                public void onClick (View v) {
                    mapController.zoomOut();
                    updateZoomButtons();
                }
            });

            final Button mapLayerButton = (Button)findViewById(R.id.map_layer_button);
            mapLayerButton.setOnClickListener(new OnClickListener() {
                public void onClick (View v) {
                    mapController.toggleMapLayer();
                }
            });

            // The bottom margin is zeroed in the existing params. Because this runs in onCreate,
            // the change applies at the first layout pass.
            final RelativeLayout mapButtons = (RelativeLayout)findViewById(R.id.mapButtonsLayout);
            if (mapButtons != null) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)mapButtons.getLayoutParams();
                params.setMargins (params.leftMargin, params.topMargin, params.rightMargin, 0);
            }

            final Button myPosBtn = (Button)findViewById(R.id.myposition_button);
            myPosBtn.setOnClickListener(new OnClickListener() {
                public void onClick (View v) {
                    // Turns position following back on, which returns the camera to the user's
                    // position.
                    mapController.setFollowPosition(true, true);
                }
            });

            // Hides both the close button and the ad overlay. hideClientAd can show them again.
            final Button closeAdBtn = (Button)findViewById(R.id.closeAdButton);
            closeAdBtn.setOnClickListener(new OnClickListener() {
                public void onClick (View v) {
                    if (findViewById(R.id.closeAdLayout) != null) {
                        findViewById(R.id.closeAdLayout).setVisibility(View.GONE);
                        if (findViewById(R.id.frameLayout1) != null) {
                            findViewById(R.id.frameLayout1).setVisibility(View.GONE);
                        }
                    }
                }
            });

            addButton = (ImageButton)findViewById(R.id.main_addIbtn);
            addButton.setOnClickListener(new OnClickListener() {
                public void onClick (View v) {
                    
                    FlurryAgent.logEvent("Clicked banner");
                    adHelper.onEvent((short) 2403, null);
                }
            });

            // Created after the banner listener is set, which is fine because that listener only
            // reaches adHelper on a click.
            adHelper = new RouteController(handler);

            adSpace = (FrameLayout)findViewById(R.id.clientAdSpace);
            // Sets view mode 0 before any of the mode branches below run.
            mapController.setViewMode (0, false);

            // A blackberry_url extra is opened in whatever app handles ACTION_VIEW for it.
            if (getIntent().getStringExtra("blackberry_url") != null) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra("blackberry_url"))));
            }

            //This check determins if we arrive from another app to open a
            //location

            Intent launchIntent = getIntent();
            // An external VIEW intent takes over fully. The bundle modes, the saved center, the
            // bottom bar and showOLS are all skipped.
            if (getIntent().getAction() != null && getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                handleExternalIntent(getIntent());
            } else {
                // Without saved state, the launch extras are read under the same keys. A caller
                // can therefore request a mode exactly as a saved state would.
                if (savedInstanceState == null) {                
                    savedInstanceState = getIntent().getExtras();
                }
                Destination destination = null;
                // The bundle holds an int key, and ObjectRegistry.release turns it back into the
                // object that onSaveInstanceState or the caller registered.
                if (savedInstanceState != null && savedInstanceState.getInt("Destination", -1) != -1) {
                    destination = (Destination)ObjectRegistry.release(savedInstanceState.getInt("Destination", -1));
                }
                // The checks run in this order: Destination, trafficMessage, detourInfo,
                // showRoute, the overview, and then the retained center. Only the first one
                // present takes effect.
                if (destination != null) {
                    // Destinations of type 4 go to previewDestination, and every other type goes
                    // to showDestination.
                    if (destination.type != 4) {
                        mapController.showDestination(destination);
                    } else {
                        mapController.previewDestination(destination);
                    }
                } else if (savedInstanceState != null && savedInstanceState.getInt("trafficMessage", -1) != -1) {
                    final Disruption trafficMessage = (Disruption)ObjectRegistry.release(savedInstanceState.getInt("trafficMessage"));
                    // While navigating, the disruption text is shown at the active route's detour.
                    // Otherwise the disruption is shown on its own.
                    if (AppContext.getInstance().navigationState.isNavigating()) {
                       
                        mapController.showDisruptionAt(AppContext.getInstance().navigationState.getRoute().getDetour(), trafficMessage.getDescription());
                    } else {
                        mapController.showDisruption(trafficMessage);
                        
                    }
                } else if (savedInstanceState != null && savedInstanceState.getInt("detourInfo", -1) != -1) {
                    DetourInfo detourInfo = (DetourInfo)ObjectRegistry.release(savedInstanceState.getInt("detourInfo"));
                    mapController.showDetour(detourInfo);
                } else if (savedInstanceState != null && savedInstanceState.getBoolean("showRoute", false)) {
                    // Following is switched off first so the camera is not pulled back to the
                    // position away from the route.
                    mapController.setFollowPosition(false);
                    mapController.showRoute();
                } else if (savedInstanceState != null && savedInstanceState.getBoolean("showAlternativeRouteOverview", false)) {
                    // No activeRoute, go back to main
                	if (AppContext.getInstance().navigationState.getRoute() == null) {
                		finish();
                		return;
                	}
                	
                	// routesReceiver is registered in onResume. onPause unregisters it.
                	
                    if (actionBarDelegate instanceof LegacyMode) {
                        getActionBar().hide();
                    }

                    mapController.showAlternativeRoutes();

                    // The panel starts with a provisional summary and a loading text.
                    // routesReceiver replaces both when a traffic update broadcast arrives.
                    LinearLayout alternativeRoutesView = (LinearLayout)findViewById(R.id.alternativeRoutesView);
                    alternativeRoutesView.setVisibility(View.VISIBLE);
                    
                    TextView loadingText = (TextView)alternativeRoutesView.findViewById(R.id.loadingText);
                    AutoResizeTextView routeTimeLength = (AutoResizeTextView)alternativeRoutesView.findViewById(R.id.routeTimeLength);
                    TextView routeVia = (TextView)alternativeRoutesView.findViewById(R.id.routeVia);
                    ImageView routeButton = (ImageView)alternativeRoutesView.findViewById(R.id.routeButton);
                    
                    String distance = TextUtil.formatDistance(AppContext.getInstance().navigationState.getRemainingDistance(), false);
                    String time = TextUtil.formatElapsed(AppContext.getInstance().navigationState.getRemainingTime());
                    
                    // The loading string with three dots appended.
                    loadingText.setText(getString(R.string.GENERAL_LOADING) + "...");
                    loadingText.setVisibility(View.VISIBLE);

                    final Route route = AppContext.getInstance().navigationState.getRoute();
                    String viaDesc = "";  
                    if (route != null) {
                    	viaDesc = route.description;
                    }
                    routeTimeLength.setText(Html.fromHtml("<b>"+time+"</b> (" + distance + ")"));
                    routeVia.setText(viaDesc);
                    
                    // When the route is loading, traffic is off or a detour exists, the summary is
                    // refreshed right away. Posting delays the broadcast until after the lifecycle
                    // callbacks, so routesReceiver from onResume is registered by then. Otherwise
                    // no broadcast is sent here.
                    if (AppContext.getInstance().navigationState.isLoading() || !AppSettings.getInstance().isTrafficEnabled() || AppContext.getInstance().navigationState.getRoute().getDetour() != null) {
                    	handler.post (new Runnable() {
                            public void run () {
                                sendBroadcast(new Intent(trafficUpdateAction));
                            }
                        });
                    }
                    
                    routeButton.setOnClickListener(new OnClickListener() {                        
                        public void onClick(View v) {
                        	FlurryAgent.logEvent("Clicked navigate in alternative routes overview");
                    		
                            final Route route = AppContext.getInstance().navigationState.getRoute();
                            // Alternative 0 is selected before guidance starts. finish removes the
                            // overview so back does not return to it.
                            route.selectAlternative (0);
                            
                    		Intent intent = new Intent(ShowMapActivity.this, GuidanceActivity.class);
                    		startActivity(intent);
                    		finish();
                        }
                    });
                    
                    LinearLayout topLayout = (LinearLayout)findViewById(R.id.linearLayout1);
                    LinearLayout bottomLayout = (LinearLayout)findViewById(R.id.linearLayout2);
                    TextView copyrightText = (TextView)findViewById(R.id.mapCopyrightText);
                    
                    Resources resources = getResources();
                    // 9 dp is converted to pixels and added to the bottom view height. For
                    // example, at density 2.0 that is 18 px, so a 100 px height gives 118 px of
                    // padding on all three views.
                    float bottomLogoMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, resources.getDisplayMetrics());
                    int bottomPadding = (int)(resources.getDimension(R.dimen.alternative_routes_bottom_view_height) + bottomLogoMargin);
                    topLayout.setPadding(topLayout.getPaddingLeft(), topLayout.getPaddingTop(), topLayout.getPaddingRight(), bottomPadding);
                    bottomLayout.setPadding(bottomLayout.getPaddingLeft(), bottomLayout.getPaddingTop(), bottomLayout.getPaddingRight(), bottomPadding);
                    copyrightText.setPadding(copyrightText.getPaddingLeft(), copyrightText.getPaddingTop(), copyrightText.getPaddingRight(), bottomPadding);
                    
                    // After showAlternativeRoutes, the route is also shown.
                    mapController.showRoute();
                } else {
                    // Without a mode, the map centers on the point that
                    // onRetainNonConfigurationInstance kept across the configuration change, if
                    // there is one.
                    GeoPoint centerPosition = (GeoPoint)getLastNonConfigurationInstance();
                    if (centerPosition != null) {
                        mapController.centerOn(centerPosition);
                        mapController.refreshView();
                    }
                }

                // Runs after the mode branch, so a saved center is applied last.
                if (savedInstanceState != null && savedInstanceState.getInt("centerPosition", -1) != -1) {
                    int key = savedInstanceState.getInt("centerPosition");
                    Object o = ObjectRegistry.release(key);
                    // A GeoPoint recenters the map. Any other object, or no object, is only
                    // logged.
                    if (o instanceof GeoPoint) {
                        mapController.centerOn ((GeoPoint)o);
                        mapController.refreshView();
                        if (AppConfig.debugLogging) Log.d("ShowMapActivity", "Found center position " + o);
                    } else if (o != null) {
                        Log.w("ShowMapActivity", "Did not get a Position as centerPosition " + o.getClass().getCanonicalName());
                    } else {
                        Log.w("ShowMapActivity", "No centerPosition found for key" + key);
                    }
                }
                // radio1 gets an empty listener. radio2 opens TravelPlanActivity for a result,
                // with the BottomBar extra set.
                if (savedInstanceState != null && savedInstanceState.getBoolean("showBottomBar", false)) {
                    findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
                    bottomRadio=(RadioButton)findViewById(R.id.bottom_bar).findViewById(R.id.radio1);
                    
                    findViewById(R.id.bottom_bar).findViewById(R.id.radio1).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                        
                        }});
                    findViewById(R.id.bottom_bar).findViewById(R.id.radio2).setOnClickListener(new OnClickListener() {
                        public void onClick(View v) {
                            Intent intent=IntentReceivers.startActivityWithReceivers(ShowMapActivity.this, TravelPlanActivity.class);
                            intent.putExtra("BottomBar", true);
                            startActivityForResult(intent,0);
                        }});
                }

                // onPause sets showOLS to false in the intent, so later reads of this extra no
                // longer open the search.
                if (launchIntent != null && launchIntent.getBooleanExtra("showOLS", false)) {
                    onSearchRequested();
                }
            }
        }
    }
    
    /**
     * Logs the VIEW intent and tries to read coordinates from it. A google.navigation URI with
     * coordinates starts a route request. Any other result centers the map or runs a search.
     */
    private void handleExternalIntent (Intent intent) {
        float[] position = null;

        // Categories are joined, each followed by a comma. For example, a single category C is
        // logged as "C,".
        Map<String, String> params = new HashMap<String, String>();
        params.put("Intent Data", intent.getDataString());
        Set<String> categories = intent.getCategories();
        StringBuilder categoryList = new StringBuilder();
        if (categories != null) {
            for (Iterator category = categories.iterator(); category.hasNext();) {
                categoryList.append((String)category.next() + ",");
            }
        }
        params.put("Intent Categories", categoryList.toString());
        FlurryAgent.logEvent ("Started from external intent", params);

        if (AppConfig.debugLogging) Log.d("ShowMapActivity", "Map intent data received:" + intent.getDataString());

        // The scheme is compared ignoring case, so GOOGLE.NAVIGATION also counts.
        boolean googleNavUri = intent.getScheme().equalsIgnoreCase("google.navigation");
        Uri uri = intent.getData();

        // Any scheme other than google.navigation goes to parseGeoUri.
        if (googleNavUri && uri != null) {
            position = parseNavigationUri(uri);
        } else {
            position = parseGeoUri(uri);
        }

        // Fallback for an ll query parameter: "ll=59.33,18.06" gives [59.33, 18.06], and parts
        // after the second are ignored. This path does not apply the (0,0) check.
        if (position == null && uri != null) {

            String navStreetAddress = null;
            try {
                // Android's Uri throws UnsupportedOperationException for query parameters on
                // opaque URIs, and that case is only logged.
                navStreetAddress = uri.getQueryParameter("ll");
            } catch (UnsupportedOperationException e) {
                Log.e("ShowMapActivity", "Failed to parse intent URI " + uri);
            }
            if (navStreetAddress != null && navStreetAddress.contains(",")) {
                String g[] = navStreetAddress.split(",");
                if (g != null && g.length >= 2) {
                    try {
                        position = new float[2];
                        position[0] = Float.parseFloat(g[0]);
                        position[1] = Float.parseFloat(g[1]);
                    } catch (NumberFormatException e) {
                        // If either part fails to parse, there is no position at all, not a
                        // half-filled array.
                        position = null;
                    }
                }
            }
        }

        // Only a google.navigation URI with coordinates plans a route. Every other case centers
        // the map or searches.
        if (position != null && googleNavUri) {
            String streetAddress = null;
            GeoPoint destinationPosition = new GeoPoint(position[0], position[1]);
            if (intent.getData() != null) {
                // google.navigation:q=lat,lng is opaque: it has no query parameters to read.
                try {
                    streetAddress = intent.getData().getQueryParameter("q");
                } catch (UnsupportedOperationException e) {}
            }
            if (AppConfig.debugLogging) Log.d("ShowMapActivity", "Driving to " + destinationPosition);
            // The label is the q value when it has more than two characters, so "Main St" is kept
            // and "ab" becomes "Received". When q cannot be read the label is also "Received".
            Destination destination = new Destination((byte) 6, streetAddress != null && streetAddress.length() > 2 ? streetAddress : "Received", new Address(), destinationPosition);

            Vector<Destination> destinationList = new Vector<Destination>();
            destinationList.add(destination);

            FlurryAgent.logEvent ("Drive to", true);

            // Stored in the inherited destinationPlace field.
            destinationPlace = destination;

            // Traffic is used only when it is enabled and the route method is not 7.
            boolean useTraffic = (AppSettings.getInstance().isTrafficEnabled() && AppSettings.getInstance().routeMethod != 7);
            BillingHelper onlineBilling = AppContext.getInstance().navigationState.createRouteRequest(null, destinationList, AppSettings.getInstance().routeMethod, false, null, useTraffic, false, 0, false);

            // DetourController follows the request that createRouteRequest returned. onStop unregisters
            // this activity from it.
            DetourController.getInstance().start(this, onlineBilling);

            // Returning here skips the centering code in the else branch.
            return;
        } else {
            GeoPoint centerPosition;
            if (position != null) {
                if (AppConfig.debugLogging) Log.d("ShowMapActivity", "Tries to center on position: " + position[0] + " " + position[1]);
                centerPosition = new GeoPoint(position[0], position[1]);
            } else {
                // Without coordinates, the map falls back to the retained center, and the URI's
                // text is tried as a search.
                centerPosition = (GeoPoint)getLastNonConfigurationInstance();
                String searchQuery = null;
                try {
                    searchQuery = uri.getQueryParameter("q");
                } catch (UnsupportedOperationException e) {}

                // For example, "google.navigation:q=Central Station" has no comma, so no position
                // is found. q cannot be read from the opaque URI, so the scheme-specific part
                // minus "q=" gives the search "Central Station".
                if (searchQuery == null && googleNavUri) {
                    searchQuery = uri.getSchemeSpecificPart().replace("q=", "");
                } else if (searchQuery == null && uri.getQuery() != null) {
                    searchQuery = uri.getQuery().replace("q=", "");
                }

                if (searchQuery != null) {
                    try {
                        // If triggerSearch throws, the query is opened in the search UI through
                        // startSearch instead.
                        triggerSearch(searchQuery, null);
                    } catch (Exception e) {
                        startSearch(searchQuery, false, null, false);
                        Log.d("ShowMapActivity", "Failed to start search ", e);
                    }
                }
            }
            if (centerPosition != null) {
                mapController.centerOn (centerPosition);
                // Every centered external position is shown at this fixed zoom scale.
                mapController.setZoomScale(10485.76F);
                mapController.refreshView();
            }
        }
    }

    /**
     * Reads "lat,lng" from a google.navigation URI. For example, "q=59.33,18.06&mode=d" drops
     * "q=", splits at the commas and cuts the longitude at "&", giving [59.33, 18.06].
     */
    private float[] parseNavigationUri (Uri uri) {
        float[] position = null;

        String coordinateQuery = uri.getSchemeSpecificPart();
        // A "q=" prefix is removed. Any other part loses its first three characters.
        if (coordinateQuery.startsWith("q=")) {
            coordinateQuery = coordinateQuery.substring(2);
        } else {
            coordinateQuery = coordinateQuery.substring(3);
        }

        if (coordinateQuery != null && coordinateQuery.contains(",")) {
            String coordArray[] = coordinateQuery.split(",");
            if (coordArray.length >= 2) {
                String lat = coordArray[0];
                String lon = coordArray[1];

                // Only the longitude is cut, because any extra "&" parameters follow it.
                int ampPos = lon.contains("&") ? lon.indexOf("&") : lon.length();
                lon = lon.substring(0, ampPos);
                try {
                    position = new float[2];
                    position[0] = Float.valueOf(lat.trim());
                    position[1] = Float.valueOf(lon.trim());
                } catch (NumberFormatException e) {
                    Log.d("ShowMapActivity", "Position could not be formated");
                    return null;
                }
                // (0,0) counts as no position, so the caller tries its fallbacks.
                if (!isValidPosition(position[0], position[1])) position = null;
            }
        }
        return position;
    }

    /**
     * Reads "lat,lng" from a geo URI. For example, "geo:59.33,18.06?z=10" is cut at "?" and then
     * split, giving [59.33, 18.06]. A third component such as altitude is ignored.
     */
    private float[] parseGeoUri (Uri uri) {
        float[] position = null;
        String coordinates = uri.getSchemeSpecificPart();
        if (coordinates != null && coordinates.contains(",")) {
            String query = coordinates.split("\\?")[0];

            String coordArray[] = query.split(",");
            if (coordArray.length >= 2) {
                String lat = coordArray[0];
                String lon = coordArray[1];
                if (AppConfig.debugLogging) Log.d("ShowMapActivity", "Try to parse: " + lat + " , " + lon);
                try {
                    position = new float[2];
                    position[0] = Float.valueOf(lat.trim());
                    position[1] = Float.valueOf(lon.trim());
                } catch (NumberFormatException e) {
                    Log.d("ShowMapActivity", "Position could not be formated");
                    return null;
                }
                // "geo:0,0?q=coffee" parses to (0,0), which is rejected here, so
                // handleExternalIntent moves on to its search path.
                if (!isValidPosition(position[0], position[1])) position = null;
            }
        }
        return position;
    }

    /**
     * A position is invalid only when both coordinates are exactly zero. For example, (0, 12.5) is
     * still valid.
     */
    private static boolean isValidPosition (float lat, float lng) {
        boolean valid = true;

        if (lat == 0.0f && lng == 0.0f) {
            valid = false;
        }

        return valid;
    }
    
    @Override
    protected void onStart () {
        super.onStart();
        // The static currentActivity field points at whichever ShowMapActivity started most
        // recently.
        RouteController.currentActivity = this;
        FlurryAgent.logEvent("Show map");
    }

    @Override
    protected void onStop () {
        super.onStop();
        // Pairs with DetourController.start in handleExternalIntent. Unregistering on every stop
        // also covers starts that never registered.
        DetourController.getInstance().unregister(this);
    }

    @Override
    protected void onPause () {
        super.onPause();
        // Cleared in the activity's intent so that later reads of showOLS return false.
        getIntent().putExtra("showOLS", false);
        if (mapView != null) mapView.onPause();
        if (mapController != null) mapController.pause();
        // Stops adHelper's work while the activity is not in front.
        if (adHelper != null) adHelper.cancel();       
        try {
        	// unregisterReceiver throws IllegalArgumentException when the receiver is not
        	// registered. That is always so outside the overview, and also when onResume
        	// returned early.
        	unregisterReceiver (routesReceiver);
        } catch (IllegalArgumentException e) {
        	//component not registered
        }
    }

    @Override
    protected void onResume () {
        super.onResume();

        // blocked comes from BaseActivity. Returning here leaves mapView unresumed and
        // routesReceiver unregistered.
        if (blocked || !ensureInitialized()) return;        

        final Intent intent = getIntent();

        // The compat action bar's home item becomes a menu button, except in the overview.
        if (actionBarDelegate instanceof CompatMode && !intent.getBooleanExtra("showAlternativeRouteOverview", false)) {
            View v = findViewById(R.id.actionbar_compat_home_item);
            v.setEnabled (true);
            ((ImageButton)v).setImageResource (R.drawable.menu_actionbar);
        }
        // Focus is moved to the content view so an AutoCompleteTextView does not keep it when the
        // user returns.
        findViewById(android.R.id.content).requestFocus();
        View v = getCurrentFocus();
        if (v != null && v instanceof AutoCompleteTextView) {
            v.clearFocus();
        }

        // The spinner is shown only when loading is supported, a location is available and the
        // manager is idle. The handler's message 6 branch closes it.
        if (LoaderSupport.isSupported()) {
            if (TextUtil.isLocationAvailable() && !LoadingManager.getInstance().isLoading())  {
                loadingDialog = showSpinner(this, getText(R.string.GENERAL_LOADING), null);                   
                LoadingManager.getInstance().setHandler (handler);
            }
        }

        // Clears the inherited pendingAd flag on every resume.
        pendingAd = false;
        attachMenuListeners(mapController, addButton);

        // Sets BillingHelper's static lastUpdateTime to the resume time.
        BillingHelper.lastUpdateTime = System.currentTimeMillis();

        // The listener and the engine are attached on every resume before the view's own onResume,
        // so a recreated view gets drawn by the current engine.
        if (mapView == null) mapView = (GLSurfaceViewTouch)findViewById(R.id.navigation_view);
        mapController.setListener (this);
        mapView.setEngine (mapController);
        mapView.onResume();
        boolean showAlternativeRouteOverview = getIntent().getBooleanExtra("showAlternativeRouteOverview", false);
		// Registered only for the overview. onPause unregisters it on every pause, which keeps the
		// two calls paired.
		if (showAlternativeRouteOverview) {
			registerReceiver(routesReceiver, new IntentFilter(ShowMapActivity.trafficUpdateAction));
			// The route mode name and the consider traffic label are upper-cased for the overview
			// header.
			View routeMode = (TextView)findViewById(R.id.routeMode);
			((TextView)routeMode).setText(Route.getModeName(AppContext.getInstance().navigationState.getRouteMode()).toUpperCase());
			View considerTrafficMode = (TextView)findViewById(R.id.considerTraffic);
			if (AppSettings.getInstance().isTrafficEnabled()) {
				((TextView)considerTrafficMode).setText(this.getResources().getString(R.string.NAVIGATIONSETTINGS_CONSIDER_TRAFFIC).toUpperCase());
				considerTrafficMode.setVisibility(View.VISIBLE);
			} else {
				considerTrafficMode.setVisibility(View.GONE);
			}
		}

        if (!showAlternativeRouteOverview) AppSettings.getInstance().refresh();

        // On every resume the ad overlay and its close button start out hidden. hideClientAd shows
        // them again.
        if (findViewById(R.id.frameLayout1) != null) {
            ((FrameLayout)findViewById(R.id.frameLayout1)).setVisibility(View.GONE);
            findViewById(R.id.closeAdLayout).setVisibility(View.GONE);
        } else if (findViewById(R.id.frameLayout1) != null) {
            ((FrameLayout)findViewById(R.id.frameLayout1)).setVisibility(View.VISIBLE);
        }

        if (mapController != null) mapController.refresh();
        if (!showAlternativeRouteOverview) AppSettings.getInstance().refresh();
        // Queues the close button placement for the next layout pass.
        centerOverlayOnLayout();       
    }

    /** Places the close button of the ad overlay at the overlay's top center. */
    private void centerOverlayOnLayout () {
        final FrameLayout flOverlay = (FrameLayout)findViewById(R.id.frameLayout1);
        final FrameLayout flClose = (FrameLayout)findViewById(R.id.closeAdLayout);

        // No geometry available before first layout pass
        final View rootView = flOverlay.getRootView();
        final ViewTreeObserver vto = rootView.getViewTreeObserver();
        // The listener removes itself the first time it runs, so each call of this method places
        // the button once. A dead observer means nothing is placed.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout () {
                    try {
                        Resources resources = getResources();
                        int topActionbarHeight = 0;
                        int relativeBottomActionbarOffs = 0;
                        int parentWidth;
                        // Standard side margin. It becomes 0 under the compat action bar.
                        int closeBtnOffset =  (int)(resources.getDimension(R.dimen.margin_side_standard));

                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                        // On the native action bar the closeAdView height is later halved and
                        // taken off the top margin, and the overlay is pushed down by the offset.
                        if (actionBarDelegate instanceof HoneycombMode) {
                            relativeBottomActionbarOffs += rootView.findViewById(R.id.closeAdView).getHeight();                   
                            ((MarginLayoutParams)flOverlay.getLayoutParams()).topMargin = topActionbarHeight + closeBtnOffset;	  
                        } else if (actionBarDelegate instanceof CompatMode) {
                            closeBtnOffset=0;
                        }

                        // The longer screen side is used in landscape and the shorter one in
                        // portrait, so the width is right even if the root view still has the old
                        // orientation's size.
                        boolean isLandscape = getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
                        if (isLandscape) {
                            parentWidth = Math.max (rootView.getWidth(), rootView.getHeight());
                        } else {
                            parentWidth = Math.min (rootView.getWidth(), rootView.getHeight());
                        }

                        // Close button center goes to the overlay's right edge. For example, width
                        // 720, overlay 600 and button 80 give 360 + 300 - 40 = 620. With offset 16
                        // and closeAdView height 40 the top margin is 0 + 16 - 20 = -4.
                        int x = parentWidth / 2 + flOverlay.getWidth() / 2 - flClose.getWidth() / 2;
                        MarginLayoutParams params = ((MarginLayoutParams)flClose.getLayoutParams());
                        params.leftMargin = x;
                        params.topMargin = topActionbarHeight + closeBtnOffset - (relativeBottomActionbarOffs / 2);
                    } catch (Exception e) {
                        Log.e("ShowMapActivity", "Failed to do dynamic layout", e);
                    }
                }
            });
        }
    }

    @Override
    public void onDestroy () {
        super.onDestroy();

        // The GCM call runs only when Application.debug is set, and even a Throwable is only
        // logged.
        if (Application.debug) {
            try {
                GCMRegistrar.onDestroy(this);
            } catch (Throwable th) {
                Log.w("HomeActivity", "Failed to unregister receiver.", th);
            }
        }

        if (mapController != null) {
            // release is handed to mapController.queueEvent instead of being called here on the UI
            // thread.
            mapController.queueEvent (new Callable<Void>() {
                public Void call () {
                    mapController.release();
                    return null;
                }
            });
        }
    }

    @Override
    public boolean onTouchEvent (MotionEvent event) {
        return super.onTouchEvent(event);
    }

    public static void hideBottomBarExtra (Intent intent, boolean startState) {
        // startState is not read. The extra is always false, so a ShowMapActivity started with
        // this intent does not show the bottom bar.
        intent.putExtra("showBottomBar", false);
    }

    /** Creates the menu items */
    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        MenuInflater mInflater = this.getMenuInflater();
        if (mInflater != null) mInflater.inflate (R.menu.map_menu, menu);
        // "& true" leaves the result of super unchanged.
        return super.onCreateOptionsMenu(menu) & true;
    }

    /** Handles item selections */
    @Override
    public boolean onOptionsItemSelected (MenuItem item) {
        boolean returnVal = false;
        if (item != null) {
            // Each selected item's title is logged to Flurry before it is dispatched.
            CharSequence title = item.getTitle();
            if (title != null) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Item", title.toString());
                FlurryAgent.logEvent ("Open Menu", params);
            }

            switch (item.getItemId()) {
                case R.id.menu_favourites: {
                    Intent intent = IntentReceivers.startActivityWithReceivers(this, FavouritesActivity.class);
                    // CLEAR_TOP reuses a FavouritesActivity already in the task and finishes the
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 0);
                    returnVal = true;
                    break;
                }
                default:
                    returnVal = super.onOptionsItemSelected(item);
                    break;
            }
        }
        return returnVal;
    }

    public void onClickMap (View target) {}

    public void onClickItinerary (View target) {}

    public void onClickTurn (View target) {}

    /**
     * Hides the engine's list view, if it has one.
     */
    public final void hideMapNote () {
        if (mapController != null) {
            if (mapController.getListView() != null) mapController.getListView().setVisibility(View.GONE);
        }
    }

    /**
     * Puts the image into listIcon inside the engine's list view, which this method expects to
     * exist.
     */
    public final void setListIcon (Drawable image) {
        ((ImageView)mapController.getListView().findViewById(R.id.listIcon)).setImageDrawable(image);

    }

    @Override
    public void onBackPressed() {
        // Asks for confirmation when navigation is active or a route exists, unless the intent
        // sets doNotEndGuide.
        if (AppContext.getInstance().navigationState != null && (AppContext.getInstance().navigationState.isNavigating() || AppContext.getInstance().navigationState.getRoute() != null) && !getIntent().getBooleanExtra("doNotEndGuide", false)) {
        	DialogInterface.OnClickListener yesNoListener = new DialogInterface.OnClickListener() {
        		public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                            	// Guidance is switched off and DetourController's handler is
                            	// cleared. onBackPressed is then called again, so the back press
                            	// is judged again with guidance off.
                            	AppContext.getInstance().navigationState.setGuidanceActive(false);
                        		DetourController.getInstance().setHandler(null);
                        		onBackPressed();
                                break;
                            default:
                                // just leave the dialog
                                break;
                        }
        		}
            };

        	// Both buttons share one listener, and only BUTTON_POSITIVE acts. Any other button
        	// just closes the dialog.
        	Dialog stopDialog = createConfirmDialog(null, getString(R.string.INFO_DO_YOU_WISH_TO_STOP_NAVIGATION), 
        			R.string.BUTTON_NO, yesNoListener, R.string.BUTTON_YES, yesNoListener);
        	stopDialog.show();
        } else {
        	// A focused AutoCompleteTextView loses focus to the content view, and the activity
        	// stays open.
        	View v = getCurrentFocus();
            if (v != null && v instanceof AutoCompleteTextView) {
                findViewById(android.R.id.content).requestFocus();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance () {
        // The center comes back through getLastNonConfigurationInstance in onCreate and
        // handleExternalIntent.
        return mapController.getCenter();
    }

    @Override
    public void onSaveInstanceState (Bundle outState) {
        if (AppConfig.debugLogging) Log.d("ShowMapActivity", "trying to save center position");

        // Each object is registered in ObjectRegistry, and only its int key goes into the bundle.
        // onCreate releases the keys under the same names.
        if (mapController != null) {
            outState.putInt("centerPosition", ObjectRegistry.register(mapController.getCenter()));
            if(AppConfig.debugLogging)Log.d("ShowMapActivity", "center position saved "+mapController.getCenter());

            Destination d = mapController.getDestination();            
            if (d != null) outState.putInt("Destination", ObjectRegistry.register (d));

            final Disruption message = mapController.getTrafficMessage();
            if (message != null)  outState.putInt("trafficMessage", ObjectRegistry.register (message));
            
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onMapInitialized () {
        // The engine may call this from another thread, so initialize is posted to the UI thread.
        // The try block only covers the posting.
        try {
            runOnUiThread (new Runnable() {
                public void run () {
                	mapController.initialize();
                }
            });
        } catch (Throwable e) {
            Log.e("ShowMapActivity", "Exception in mapIsInitialized", e);
        }
    }

    /**
     * Hides the Flurry overlay and its close button and shows the client ad space instead, on the
     * UI thread.
     */
    public final void showClientAd () {
        runOnUiThread (new Runnable() {
            public void run () {
                findViewById(R.id.closeAdLayout).setVisibility(View.GONE);
                findViewById(R.id.frameLayout1).setVisibility(View.GONE);
                findViewById(R.id.clientAdSpace).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Shows the overlay, and message 7 reveals its close button three seconds later.
     */
    public final void hideClientAd () {
        runOnUiThread (new Runnable() {
            public void run () {
                findViewById(R.id.closeAdLayout).setVisibility(View.GONE);
                findViewById(R.id.clientAdSpace).setVisibility(View.GONE);
                findViewById(R.id.frameLayout1).setVisibility(View.VISIBLE);
                Message msg = new Message();
                msg.what = 7;
                handler.sendMessageDelayed (msg, 3000);
            }
        });
    }
    
    /**
     * Only asks the engine for a redraw.
     */
    public final void redrawMap () {
    	mapController.requestRedraw();
    }
    
    
    // FlurryAdListener interface implementation
    @Override
    public void spaceDidReceiveAd (String adSpace) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "spaceDidReceiveAd "+adSpace);
        // Renders the received ad into the adSpace container under the ClientStrings.placeholder
        // space name.
        FlurryAds.displayAd(this, ClientStrings.placeholder, this.adSpace);
    }

    @Override
    public void onVideoCompleted (String adSpace) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "onVideoCompleted "+adSpace);
    }

    @Override
    public void onAdClosed (String adSpace) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "onAdClosed "+adSpace);
    }

    @Override
    public void onApplicationExit (String adSpace) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "onApplicationExit "+adSpace);
    }

    @Override
    public void onRendered (String adSpace) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "onRendered "+adSpace);
    }

    @Override
    public void onRenderFailed (String adSpace) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "onRenderFailed "+adSpace);
    }

    @Override
    public void spaceDidFailToReceiveAd (String adSpace) {
        // A failed ad fetch is passed to adHelper as event 2407.
        adHelper.onEvent((short) 2407, null);
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "spaceDidFailToReceiveAd "+adSpace);
    }

    @Override
    public void onAdClicked (String adSpace) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "onAdClicked "+adSpace);
    }

    @Override
    public void onAdOpened (String adSpace) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "onAdOpened "+adSpace);
    }
    
    @Override
    public boolean shouldDisplayAd (String adSpace, FlurryAdType adType) {
        if (AppConfig.adLogging) Log.i("ShowMapActivity", "should display ad? "+this.adSpace.getVisibility()+" type "+adType);
        final boolean showAlternativeRouteOverview = getIntent().getBooleanExtra("showAlternativeRouteOverview", false);
        // Takeover ads, and any ad during the alternative route overview, are refused here; other
        // ads show unless the saved settings hide them.
        if (adType == FlurryAdType.WEB_TAKEOVER || adType == FlurryAdType.VIDEO_TAKEOVER || showAlternativeRouteOverview) {
            return false;
        }
        // Settings are refreshed first, so a recent change to the hide ads setting applies to this
        // ad.
        AppSettings.getInstance().refresh();
        return !AppSettings.getInstance().isHideAds();
    }

}
