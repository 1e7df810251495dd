/*
 * Shows the current route's stops as a numbered, deletable list and lets the user add, inspect or
 * remove stops. The stops live in the route of the shared navigation state; each change edits that
 * stop vector in place, redraws the list through populateList, sets rerouted and calls
 * calculateRoute, which hands a new route request to the detour controller. A stop added from a
 * picker arrives first through the static onResultReceived, which parks it in picked, and is then
 * inserted by the instance onResultReceived. The rerouted flag is passed on when switching to the
 * guidance overview.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;

import java.util.Enumeration;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.DetourController;
import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.EmptyBase;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.NavigationState;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.route.Category;
import se.pridatra.route.Destination;
import se.pridatra.sound.route.plan.Route;

/**
 * Itinerary activity.
 * 
 */
public class TravelPlanActivity extends BaseActivity {

    private ListView listView;
    private CompositeAdapter adapter;
    /**
     * The shared navigation state, taken from the app context in onCreate or onNewIntent; it stays
     * null until then, which getStopIcon checks.
     */
    NavigationState session;
    /**
     * The add-stop chooser, kept in a field so its own item listener can dismiss it.
     */
    AlertDialog dialog;
    /**
     * Set once the route has been recalculated from this screen, and forwarded as the reroute
     * extra when the guidance overview is opened.
     */
    boolean rerouted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When initialization fails all setup is skipped, so listView, adapter and session remain
        // null.
        if (ensureInitialized()) {
            setContentView(R.layout.activity_travel_plan);
            session = AppContext.getInstance().navigationState;
            listView = (ListView) findViewById(android.R.id.list);
            adapter = new CompositeAdapter(this,
                    R.layout.composite_list_item_two_row_with_delete_no_dist);
            // On a fresh start the launching intent's extras are read instead, so a Reroute flag
            // works from either the intent or saved state.
            if (savedInstanceState == null) {
                savedInstanceState = getIntent().getExtras();
            }
            if (savedInstanceState != null) {
                // A Reroute request recalculates straight away; session has already been set
                // above, which calculateRoute needs.
                if (savedInstanceState.getBoolean("Reroute")) {
                    calculateRoute();
                    rerouted = true;
                }
            }
            // The second radio button of the bottom bar stands for this screen; the first switches
            // to the guidance overview without animation.
            findViewById(R.id.bottom_bar).setVisibility(View.VISIBLE);
            ((RadioButton) findViewById(R.id.radio2)).setChecked(true);
            ((RadioButton) findViewById(R.id.radio1))
                    .setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View arg0) {
                    Intent intent = new Intent(TravelPlanActivity.this,
                            GuidanceActivity.class);
                    if (rerouted) {
                        intent.putExtra("reroute", true);
                    }
                    intent.putExtra("overview", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }
            });
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView parent, View view, int pos,
                        long rowid) {
                    // Tapping a row opens the stop's detail screen for a result.
                    ItineraryItem item = (ItineraryItem) parent.getItemAtPosition(pos);
                    Destination dest = item.getDestination();
                    Intent i = IntentReceivers.startActivityWithReceivers(
                            TravelPlanActivity.this,
                            DestinationInfoActivity.class);
                    DestinationInfoActivity.putDestinationExtra(i, dest);
                    startActivityForResult(i, 0);
                }
            });
            ((Button) findViewById(R.id.add_via))
                    .setOnClickListener(new Button.OnClickListener() {
                public final void onClick(View v) {
                    // More than nine stops, that is ten or more, counts as full: with 10 stops the
                    // toast shows and no chooser opens.
                    if (session.getRoute().getStops().size() > 9) {
                        showToastResource(R.string.TRAVELPLAN_YOUR_ITINERARY_IS_FULL);
                    } else {
                        // Seven fixed options whose positions must match the switch cases below;
                        // only the first label depends on travel mode, ATM when on foot and gas
                        // stop otherwise.
                        CharSequence options[] = new CharSequence[7];
                        if (AppContext.getInstance().navigationState.isPedestrian()) {
                            options[0] = getString(R.string.BUTTON_NEAREST_ATM);
                            options[1] = getString(R.string.BUTTON_NEAREST_FOOD_STOP);
                        } else {
                            options[0] = getString(R.string.BUTTON_NEAREST_GAS_STOP);
                            options[1] = getString(R.string.BUTTON_NEAREST_FOOD_STOP);
                        }
                        options[2] = getString(R.string.BUTTON_ALONG_ROUTE);
                        options[3] = getString(R.string.BUTTON_NEAR_DESTINATION);
                        options[4] = getString(R.string.BUTTON_FAVOURITES);
                        options[5] = getString(R.string.GUIDANCE_SELECT_FROM_MAP);
                        options[6] = getString(R.string.BUTTON_MORE_OPTIONS);
                        AlertDialog.Builder builder = createDialogBuilder(null,
                                null);
                        final CompositeAdapter dialogAdapter = new CompositeAdapter(
                                TravelPlanActivity.this,
                                R.layout.composite_list_item_14);
                        // Each option label becomes a GuidanceItem in the dialog's own adapter,
                        // separate from the stop list adapter.
                        for (int i = 0; i < options.length; i++) {
                            GuidanceItem item = new GuidanceItem(
                                    TravelPlanActivity.this,
                                    options[i].toString());
                            dialogAdapter.add(item);
                        }
                        View composite_view = View.inflate(
                                TravelPlanActivity.this,
                                R.layout.composite_guidance_menu2, null);
                        ((ListView) composite_view.findViewById(R.id.guidance_menu_list)).setAdapter(dialogAdapter);
                        builder.setView(composite_view);
                        dialog = builder.create();
                        dialog.setTitle(R.string.BUTTON_ADD_STOP);
                        ((ListView) composite_view
                                .findViewById(R.id.guidance_menu_list))
                                .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            public void onItemClick(final AdapterView parent,
                                    final View view, final int position,
                                    final long id) {
                                // The chooser closes before any picker is launched.
                                dialog.dismiss();
                                switch (position) {
                                case 0: {
                                    // The category id is chosen by travel mode and passed to the
                                    // category search together with a ResultReceiver for
                                    // Destination, so the chosen place reaches onResultReceived
                                    // below.
                                    Category category = (session.isPedestrian()) ? new Category(
                                            3500,
                                            getString(R.string.BUTTON_NEAREST_ATM),
                                            0, null)
                                            : new Category(
                                                    3000,
                                                    getString(R.string.BUTTON_NEAREST_GAS_STOP),
                                                    0, null);
                                    Intent intent = IntentReceivers
                                            .startActivityWithReceivers(
                                                    TravelPlanActivity.this,
                                                    FindCategoryActivity.class);
                                    FindCategoryActivity.putCategory(intent,
                                            category, null);
                                    IntentReceivers
                                            .addReceiver(
                                                    intent,
                                                    new ResultReceiver(
                                                            TravelPlanActivity.this,
                                                            Destination.class,
                                                            EmptyBase.class));
                                    startActivityForResult(intent, 0);
                                    break;
                                }
                                // Same flow as case 0, with the food categories 4500 on foot and
                                // 4000 otherwise.
                                case 1: {
                                    // nearest food
                                    Category category = (session.isPedestrian()) ? new Category(
                                            4500,
                                            getString(R.string.BUTTON_NEAREST_FOOD_STOP),
                                            0, null)
                                            : new Category(
                                                    4000,
                                                    getString(R.string.BUTTON_NEAREST_FOOD_STOP),
                                                    0, null);
                                    Intent intent = IntentReceivers
                                            .startActivityWithReceivers(
                                                    TravelPlanActivity.this,
                                                    FindCategoryActivity.class);
                                    FindCategoryActivity.putCategory(intent,
                                            category, null);
                                    IntentReceivers
                                            .addReceiver(
                                                    intent,
                                                    new ResultReceiver(
                                                            TravelPlanActivity.this,
                                                            Destination.class,
                                                            EmptyBase.class));
                                    startActivityForResult(intent, 0);
                                    break;
                                }
                                // Started with plain startActivity and no receivers, so no result
                                // comes back to this screen from here.
                                case 2:// along route;
                                {
                                    Intent intent = new Intent(
                                            TravelPlanActivity.this,
                                            FindPlacesActivity.class);
                                    intent.putExtra("alongRoute",
                                            true);
                                    startActivity(intent);
                                    break;
                                }
                                case 3:// near destination
                                {
                                    // Searches around the route's final destination.
                                    Destination dest = session.getRoute().getDestination();
                                    Intent intent = IntentReceivers
                                            .startActivityWithReceivers(
                                                    TravelPlanActivity.this,
                                                    FindPlacesActivity.class);
                                    FindPlacesActivity.putDestinationExtra(intent, dest);
                                    startActivityForResult(intent, 0);
                                    break;
                                }
                                case 4: {
                                    Intent intent = IntentReceivers
                                            .startActivityWithReceivers(
                                                    TravelPlanActivity.this,
                                                    FavouritesActivity.class);
                                    startActivityForResult(intent, 0);
                                    break;
                                }
                                case 5: {
                                    // select from map
                                    Intent intent = new Intent(
                                            TravelPlanActivity.this,
                                            ShowMapActivity.class);
                                    // Opens the map for picking a point, with the doNotEndGuide
                                    // extra set and the bottom bar left visible.
                                    intent.putExtra("doNotEndGuide", true);
                                    ShowMapActivity.hideBottomBarExtra(intent,
                                            false);
                                    startActivityForResult(intent, 0);
                                    break;
                                }
                                case 6: {
                                    startActivity(new Intent(
                                            TravelPlanActivity.this,
                                            FindActivity.class));
                                }
                                }
                            }
                        });
                        dialog.show();
                    }
                }
            });
            // If the route or its stops cannot be read, the list starts empty instead of failing.
            Vector travel_plan;
            try {
                travel_plan = AppContext.getInstance().navigationState.getRoute().getStops();
            } catch (Exception e) {
                travel_plan = new Vector();
            }
            populateList(travel_plan);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming only re-checks initialization; the list is not refreshed here.
        if (!blocked) {
            if (!ensureInitialized()) {
                return;
            }
        }
    }

    /**
     * Rebuilds every row from the given vector in its order, numbering from 1. Delete buttons
     * appear only when there are at least two stops, so the last remaining stop cannot be deleted
     * from the list.
     */
    protected final void populateList(final Vector travel_plan) {
        adapter.clear();
        boolean doDelete = (travel_plan.size() > 1);
        int i = 1;
        for (Enumeration e = travel_plan.elements(); e.hasMoreElements(); i++) {
            Destination item = (Destination) e.nextElement();
            adapter.add(new ItineraryItem(TravelPlanActivity.this, item, i,
                    doDelete));

        }
        adapter.notifyDataSetChanged();
    }

    public void onItemButtonClicked(View view) {
        // The clicked button sits two levels below its row view. Rows are recycled, so the visible
        // child index is offset by the first visible position: with position 5 at the top, the
        // third child (i = 2) is adapter item 7.
        View target = (View) view.getParent().getParent();
        for (int i = 0; i < listView.getChildCount(); i++) {
            if (target == listView.getChildAt(i)) {
                ItineraryItem item = (ItineraryItem) adapter.getItem(listView.getFirstVisiblePosition() + i);
                Destination dest = item.getDestination();
                confirmDelete(dest);
                break;
            }
        }
    }

    /**
     * Builds the numbered via icon for a row, or returns null while session is unset. viaVisible
     * is false when the route has no stop vector or the row is the last stop; order is 1-based, so
     * with 3 stops the row with order 3 gets none. editVisible turns on when the stop has an
     * override or its own settings in the route.
     */
    public final Bitmap getStopIcon(ItineraryItem item) {
        Bitmap icon = null;
        if (session != null) {
            int order = item.getOrder();
            boolean viaVisible = (AppContext.getInstance().navigationState.getRoute().getStops() == null
                    || order == AppContext.getInstance().navigationState.getRoute().getStops().size())
                    ? false : true;
            boolean editVisible = false;
            if (session.getRoute().stopOverrides
                    .containsKey(item.getDestination())
                    || session.getRoute().stopSettings
                            .containsKey(item
                                    .getDestination())) {
                editVisible = true;
            }
            icon = ActivityUtils.createViaPointIcon(viaVisible,
                    editVisible, order).getBitmap();
        }

        return icon;
    }

    public final void confirmDelete(final Destination destination) {
        // Message 501 is formatted with the stop's name; only the delete button has an action.
        Dialog d = createConfirmDialog(null, TextUtil.formatMessage(
                501,
                destination.getName()), R.string.BUTTON_CANCEL, null,
                R.string.BUTTON_DELETE,
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Removes the stop from the shared vector, then redraws the list and asks
                        // for a new route.
                        session.getRoute().getStops().removeElement(destination);
                        populateList(session.getRoute().getStops());
                        rerouted = true;
                        calculateRoute();
                    }
                });
        d.show();
    }

    public final void calculateRoute() {
        // Builds a request from the current stops and route settings and hands it, with this
        // activity, to the detour controller; the other arguments are fixed values.
        Route rt = session.getRoute();
        BillingHelper request = AppContext.getInstance().navigationState.createRouteRequest(null,
                rt.getStops(), session.getRoute().routeSettings,
                true, null, false, false, 0, false);
        DetourController.getInstance().start(this, request);
    }
    

    /** A place picked for the new stop, kept until the picker's result comes back here. */
    private static Destination picked;

    /** A picker hands its place to the receiver this screen registered (Destination). */
    protected static boolean onResultReceived(ResultReceiver rr, Object result) {
        // Being static, the place is held in a class field shared by every instance until the
        // instance method below takes it. The cast relies on the Destination type registered with
        // each receiver here, and the result is always reported as handled.
        picked = (Destination) result;
        return true;
    }

    /** The picked place becomes the next stop, and the route is asked for again. */
    @Override
    protected boolean onResultReceived(ResultReceiver rr, int requestCode, int resultCode, Intent data) {
        // Does nothing unless a place is waiting and a route exists. The new stop goes in at index
        // 0, ahead of every existing stop, and picked is cleared so the same place is not inserted
        // twice.
        if (picked != null && session != null && session.getRoute() != null) {
            session.getRoute().getStops().insertElementAt(picked, 0);
            picked = null;
            populateList(session.getRoute().getStops());
            rerouted = true;
            calculateRoute();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // After the default back handling, guidance is opened with the guidance extra and no
        // animation.
        super.onBackPressed();
        Intent intent = new Intent(TravelPlanActivity.this, GuidanceActivity.class);
        intent.putExtra("guidance", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Every new intent marks the route as rerouted.
        rerouted = true;
        // An instance without a session adopts the global state when that has a route with stops;
        // a session lacking a route or stops ends the screen instead.
        if (session == null && AppContext.getInstance().navigationState != null
                && AppContext.getInstance().navigationState.getRoute() != null
                && AppContext.getInstance().navigationState.getRoute().getStops() != null) {
            session = AppContext.getInstance().navigationState;
        } else if (session == null || session.getRoute() == null
                || session.getRoute().getStops() == null) {
            finish();
            return;
        }
        // Recalculates before redrawing; both read the same stop vector.
        calculateRoute();
        populateList(session.getRoute().getStops());
    }
}
