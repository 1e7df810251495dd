/*
 * Shows the destinations found by one of several kinds of search and lets the user pick one.
 * Callers fill an Intent through the static put…Extras methods with a behaviour code and
 * serialized inputs; onCreate reads that code and then restores a saved list, shows a passed list,
 * or starts a search: an AsyncSearchManager for local or one-line searches, or a BillingHelper
 * request for the YWP, address, intersection and position searches. Results come back through the
 * RequestListener callbacks, mainly onRequestFinished. That method stores destinationList, fills
 * the CompositeAdapter, sets up the sort spinner and releases the cache entries carried in the
 * intent. A click on an item either hands it to the caller's receivers or opens a detail screen, a
 * click on the footer resumes a paused search, and a list/map toggle swaps the ViewSwitcher's
 * child.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewSwitcher;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.route.Address;
import se.pridatra.route.AsyncSearchManager;
import se.pridatra.route.Destination;
import se.pridatra.route.DestinationCopy;
import se.pridatra.route.FavouritesList;
import se.pridatra.route.FeatureFlags;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.ItemList;
import se.pridatra.route.NameFilter;
import se.pridatra.route.PersonDestination;
import se.pridatra.route.SearchHistory;
import se.pridatra.route.SearchResult;
import se.pridatra.route.YwpResponse;
import se.pridatra.sound.logging.Logger;
import se.pridatra.sound.logging.Logger.DebugLog;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.map.TextUtil;
import se.pridatra.android.client.util.AddCacheContainer;
import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.MapController;
import se.pridatra.android.client.util.ResultReceiver;
import se.pridatra.android.client.util.RouteController;
import se.pridatra.android.client.widget.BottomBarButton;

/**
 * Implements RequestListener because every search this screen starts passes it as the listener, so
 * progress and results come back through onRequestStatus and onRequestFinished.
 */
public class DestinationSelectActivity extends BaseActivity implements RequestListener
{
    /**
     * Up to two favourites that match a one-line query, shown above the search results by
     * updateListAdapter. It is null when the favourites search is off or nothing matched.
     */
    private ArrayList favourites = null;
    /**
     * The list currently shown. It is replaced by each search result or restored state, written
     * into the saved instance state, and stays null until the first result arrives.
     */
    ItemList destinationList;
    /**
     * Created lazily by updateListAdapter. postFooterUpdate resets it to null after adding the
     * footer, so the next update builds and sets a fresh adapter.
     */
    CompositeAdapter adapter;
    /**
     * Created on the first switch to the map and reused after that; it stays null while the map
     * has never been shown.
     */
    private MapController mapController;
    /**
     * True while the ViewSwitcher shows the map. It decides which menu items are visible and
     * whether pause and resume touch the map.
     */
    private boolean showingMap = false;

    Spinner sortSpinner;
    ListView listView;
    private ViewSwitcher viewSwitcher;
    /**
     * Shared by both progress styles (showProgressDialog and showSearchProgress);
     * dismissProgressDialog and onStop dismiss it and reset it to null.
     */
    private ProgressDialog searchProgressDialog;
    /**
     * Set by showMessageDialog and dismissed in onDestroy; onRequestFinished also drops it when a
     * search ends empty with no message.
     */
    AlertDialog messageDialog;

    /**
     * The "more results" row, inflated once in onCreate and attached or detached by
     * postFooterUpdate; clicks on it resume the paused search.
     */
    View footerView;

    /**
     * Time of the last list refresh done by postFooterUpdate. onRequestFinished skips partial
     * results that arrive within 300 ms of it.
     */
    long lastSearchTime;
    // Remember sort criteria when rotating the screen
    int sortCriteria;

    /**
     * A sortCriteria of -1 means no sort was chosen yet; the spinner listener never sorts on -1.
     */
    public DestinationSelectActivity()
    {
        destinationList = null;
        sortCriteria = -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Everything below runs only when ensureInitialized returns true; otherwise no views are
        // looked up and the view fields stay null.
        super.onCreate(savedInstanceState);

        if (ensureInitialized())
        {
            setContentView(R.layout.activity_destination_select);
            setTitle(getString(R.string.INFO_SEARCH_RESULTS));

            sortSpinner = (Spinner)findViewById(R.id.activity_destination_select_spinner);
            listView = (ListView)findViewById(android.R.id.list);
            // Inflated against listView without attaching it, so it gets list layout params;
            // postFooterUpdate attaches it only when more results exist.
            footerView = getLayoutInflater().inflate(R.layout.destination_select_list_footer, listView, false);
            viewSwitcher = (ViewSwitcher)findViewById(R.id.view_switcher1);

            // A non-null bundle means the screen is being re-created, for example after rotation;
            // the keys match those written in onSaveInstanceState.
            if (savedInstanceState != null)
            {
                sortCriteria = savedInstanceState.getInt(qualifyName("sortCriteria"));
                // The key is a plain literal, not passed through qualifyName, and must stay
                // identical to the one in onSaveInstanceState.
                int selectedPos = savedInstanceState.getInt("sortBy.getSelectedItemPosition()");
                try
                {
                    // The behaviour still comes from the original intent, so the saved list is
                    // read back with the same class it was stored as.
                    final int behaviour = getActivityBehaviour();
                    switch (behaviour)
                    {
                    case 4: // YWP_COMPANY_SEARCH
                    case 6: // YWP_PERSON_SEARCH
                        {
                            // YWP searches keep a YwpResponse. It is restored even when null;
                            // setDestinationList and setSortByAdapter then work on the null list,
                            // and setSortByAdapter just logs a warning.
                            YwpResponse response = (YwpResponse)BundleSerializer.getSerializable(savedInstanceState,
                                                                                              "destinationList",
                                                                                              YwpResponse.class);
                            setDestinationList(response);
                            break;
                        }
                    default:
                        // Other behaviours restore a plain ItemList. When serializing it failed in
                        // onSaveInstanceState, nothing comes back here and the screen closes.
                        ItemList list = (ItemList)BundleSerializer.getSerializable(savedInstanceState,
                                                                                   "destinationList",
                                                                                   ItemList.class);
                        // Nothing to show without a saved list
                        if (list == null || list.size() == 0)
                        {
                            finish();
                            return;
                        }
                        setDestinationList(list);
                        break;
                    }

                    // The spinner adapter is set synchronously (aPost false) so that setSelection
                    // below applies the saved position to the adapter that is actually in place.
                    setSortByAdapter(destinationList, false);
                    sortSpinner.setSelection(selectedPos);

                }
                catch (IOException e)
                {
                    // On a read failure the list fields stay as they were, so the screen comes up
                    // empty rather than closing.
                    DebugLog.error("Failed to restore saved instance state", e);
                }
            }
            else
            {
                // The search box of the action bar: a query is a one-line search with the
                // matching favourites first; a favourite picked among its suggestions (its id as
                // the data) is shown as the home-screen shortcut shows it.
                if (Intent.ACTION_SEARCH.equals(getIntent().getAction()))
                {
                    // The query is written into this activity's own intent, so the behaviour
                    // switch below sees behaviour 3 with oneLineSearchText and the favourites flag
                    // set.
                    putOneLineSearchExtras(getIntent(), getIntent().getStringExtra(SearchManager.QUERY), null);
                    putFavouritesSearchExtra(getIntent());
                }
                else if (Intent.ACTION_VIEW.equals(getIntent().getAction()) && getIntent().getDataString() != null)
                {
                    // A suggestion's data string is the favourite id and must be a decimal integer
                    // for Integer.parseInt; the detail screen is opened in place of this one.
                    Intent show = new Intent("se.pridatra.android.client.intent.action.SHOW.DESTINATION");
                    show.setClass(this, DestinationInfoActivity.class);
                    show.putExtra("FavId", Integer.parseInt(getIntent().getDataString()));
                    startActivity(show);
                    finish();
                    return;
                }
                // With no saved state, the behaviour code put by the caller chooses which kind of
                // search or list is shown.
                final int behaviour = getActivityBehaviour();
                switch (behaviour)
                {

                default:
                    // Any code not listed here shows the list put by putDestinationListExtras;
                    // with no such extra the list stays null.
                    setDestinationList(getDestinationListExtra());
                    break;

                // Behaviour 3 covers both the one-line search (putOneLineSearchExtras) and the
                // prepared search manager (putSearchManagerExtras); whichever extra is present
                // decides the path.
                case 3:
                    AsyncSearchManager asm;
                    if (getIntent().getStringExtra(qualifyName("oneLineSearchText")) != null)
                    {
                        setTitle(getString(R.string.INFO_SEARCH_RESULTS));
                        setTitleBarVisible(false);
                        String str = getIntent().getStringExtra(qualifyName("oneLineSearchText"));
                        // The subtitle is built by TextUtil.formatMessage from the query and
                        // handed to the new AsyncSearchManager.
                        String subtitle = TextUtil.formatMessage(331, str);
                        asm = new AsyncSearchManager(this, subtitle, false);
                        if (getIntent().getBooleanExtra(qualifyName("favouritesSearch"), false))
                        {
                            ArrayList containLabelList = new ArrayList();
                            FavouritesList favouritesList = PurchaseController.getFavouritesList();
                            int size = favouritesList.size();
                            // Exact matches (case ignored) are added at once, and partial matches
                            // wait in containLabelList. The loop stops once two favourites are
                            // held. Example: for the query "home", "Home" is added, "home office"
                            // waits, and the fill-up below adds it as the second entry.
                            for (int i = 0; i < size; i++)
                            {
                                //Stop if we already have enough
                                if (favourites != null && favourites.size() >= 2)
                                    break;

                                Destination destination = favouritesList.get(i);
                                if (destination.getName().equalsIgnoreCase(str))
                                {
                                    if (favourites == null)
                                        favourites = new ArrayList();
                                    favourites.add(destination);
                                }
                                else if (destination.getName().toLowerCase().contains(str.toLowerCase()))
                                {
                                    containLabelList.add(destination);
                                }
                            }

                            // The remaining slots, up to a total of two, are filled with partial
                            // matches in favourites-list order.
                            if ((favourites == null || favourites.size() < 2) && !containLabelList.isEmpty())
                            {
                                if (favourites == null)
                                    favourites = new ArrayList();
                                for (Iterator iterator = containLabelList.iterator(); iterator.hasNext();)
                                {
                                    Destination destination = (Destination)iterator.next();
                                    favourites.add(destination);
                                    if (favourites.size() == 2)
                                        break;
                                }

                            }
                        }
                        else
                        {
                            // Clears any favourites left from an earlier search, so they are not
                            // shown above unrelated results.
                            favourites = null;
                        }

                        asm.setContinuous(true);
                        // The search starts from the device's current position; progress is shown
                        // through showSearchProgress further down.
                        asm.searchOneLine(str, AppContext.getInstance().positionManager.getPosition(),
                                          Logger.Codec);
                    }
                    else
                    {
                        // Search list
                        asm = getSearchManagerExtra();
                        NameFilter nameFilter = getLocalSearchRequestExtra();
                        final String subtitle = getIntent().getStringExtra(qualifyName("subtitle"));
                        setTitleLabel(subtitle);
                        // The deserialized manager has no listener of its own, so this activity is
                        // attached to it before the search starts.
                        asm.setListener(this);
                        asm.search(nameFilter, Logger.Codec);
                    }
                    // The click listener keeps asm, so a click on the footer can resume this
                    // particular search.
                    listView.setOnItemClickListener(createItemClickListener(asm));
                    showSearchProgress(asm);
                    break;

                case 4: // YWP_COMPANY_SEARCH
                case 6: // YWP_PERSON_SEARCH
                    // The flag only picks the progress message (persons or companies); the search
                    // itself is built in startYwpSearch.
                    startYwpSearch(behaviour == 6, // YWP_PERSON_SEARCH
                                   getYwpResponseExtra());
                    break;

                case 5:
                    // Behaviour 5 reads the Address put by putAddressExtras; when it cannot be
                    // read, only a warning is logged and no progress dialog appears.
                    Address address = getAddressExtra();
                    if (address != null)
                    {
                        BillingHelper serv = BillingHelper.forAddress(address,
                                                                      AppContext.getInstance().positionManager.getPosition(),
                                                                      false, null, this);
                        showProgressDialog(getString(R.string.PROGRESSPOPUP_SEARCHING),
                                           getString(R.string.PROGRESSPOPUP_GETTING_ADDRESS),
                                           serv);
                        // No search manager is passed, so footer clicks do nothing for this kind
                        // of search.
                        listView.setOnItemClickListener(createItemClickListener(null));
                    }
                    else
                        DebugLog.warn("Failed to initialize address search");
                    break;

                case 7:
                    // These come from putIntersectionExtras. Only countryCode is checked; city and
                    // street names may be null when handed to BillingHelper.forIntersection.
                    String countryCode = getIntent().getStringExtra(qualifyName("countryCode"));
                    String cityName = getIntent().getStringExtra(qualifyName("city"));
                    String streetName = getIntent().getStringExtra(qualifyName("streetName"));
                    String crossStreetName = getIntent().getStringExtra(qualifyName("crossStreetName"));
                    if (countryCode != null)
                    {
                        BillingHelper serv = BillingHelper.forIntersection(countryCode, cityName, streetName,
                                                                           crossStreetName, this);
                        showProgressDialog(getString(R.string.PROGRESSPOPUP_SEARCHING),
                                           getString(R.string.PROGRESSPOPUP_GETTING_INTERSECTION),
                                           serv);
                        listView.setOnItemClickListener(createItemClickListener(null));
                    }
                    else
                        DebugLog.warn("Failed to initialize intersection search");
                    break;

                case 9: // POSITION_SEARCH
                    // These come from putPositionExtras as strings; both must be present, or the
                    // position search is not started.
                    String lon = getIntent().getStringExtra(qualifyName("lon"));
                    String lat = getIntent().getStringExtra(qualifyName("lat"));
                    if (lat != null && lon != null)
                    {
                        BillingHelper serv = BillingHelper.forPosition(lat, lon, this);
                        showProgressDialog(getString(R.string.PROGRESSPOPUP_SEARCHING),
                                           getString(R.string.PROGRESSPOPUP_GETTING_POSITION),
                                           serv);
                        listView.setOnItemClickListener(createItemClickListener(null));
                    }
                    else
                        DebugLog.warn("Failed to initialize position search");
                    break;
                }
            }

            sortSpinner.setPrompt(getString(R.string.BUTTON_SORT_BY));
            // The listener is attached in a posted Runnable, so it is installed only after the
            // adapter set earlier in onCreate.
            sortSpinner.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    /* Only enable user-controlled sort order after the spinner adapter is set */
                    sortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
                    {
                        @Override
                        public final void onItemSelected(AdapterView<?> aAdapter, View aView,
                                                         int aPosition, long aId)
                        {
                            // This depends on the ordering in the arrays
                            // R.array.destination_select_sort_include_relevance and
                            // R.array.destination_select_sort
                            if (aAdapter.getCount() == 2)
                                aPosition++; // Neglect the Relevance option

                            switch (aPosition)
                            {
                            case 1:
                                sortCriteria = 0;
                                break;
                            case 2:
                                sortCriteria = 1;
                                break;
                            default:
                                sortCriteria = 5;
                                break;
                            }
                            // The list is re-sorted only when the criterion differs from its
                            // current sortOrder, but the adapter is refreshed either way.
                            if (destinationList != null && sortCriteria != -1 &&
                                sortCriteria != destinationList.sortOrder)
                                destinationList.sortBy(sortCriteria);
                            updateListAdapter(destinationList);
                        }

                        @Override
                        public final void onNothingSelected(AdapterView<?> aArg0)
                        {
                        }
                    });
                }
            });
        }
    }

    /**
     * Also resets the click listener with no search manager, so the footer is inert for lists that
     * were handed in or restored.
     */
    private void setDestinationList(ItemList aList)
    {
        destinationList = aList;
        updateListAdapter(destinationList);
        listView.setOnItemClickListener(createItemClickListener(null));
    }

    /**
     * A null response only logs a warning, with no progress dialog, and the list stays empty. A
     * qualifier is present when this screen was opened from a SearchResult click, and it is folded
     * into a new YwpResponse before the request.
     */
    private void startYwpSearch(boolean aIsPerson, YwpResponse aYwpResponse)
    {
        if (aYwpResponse != null)
        {
            String ywpQualifier = getYwpQualifier();
            BillingHelper serv = (ywpQualifier != null
                                  ? BillingHelper.forYwp(new YwpResponse(aYwpResponse, ywpQualifier),
                                                         0, Logger.Codec, this)
                                  : BillingHelper.forYwp(aYwpResponse, 0, Logger.Codec, this));
            String message = getString(aIsPerson
                                       ? R.string.PROGRESSPOPUP_GETTING_PERSONS
                                       : R.string.PROGRESSPOPUP_GETTING_COMPANIES);
            showProgressDialog(getString(R.string.PROGRESSPOPUP_SEARCHING), message, serv);
            listView.setOnItemClickListener(createItemClickListener(null));
        }
        else
        {
            DebugLog.warn("Failed to initialize YWP search");
        }
    }

    @Override
    protected void onPause()
    {
        // Settings are saved on every pause; any failure is logged and never stops the pause.
        try
        {
            AppSettings.getInstance().save();
        }
        catch (Exception e)
        {
            Log.w("DestinationSelectActivity", "Failed to trigger save settings", e);
        }

        // The map is cleared when leaving; onResume shows it again and restores its center.
        if (showingMap)
        {
            // Clear the map
            mapController.clear();
        }
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // The dialog is dismissed on stop and the field reset to null, so a later
        // dismissProgressDialog does nothing.
        if (searchProgressDialog != null)
        {
            searchProgressDialog.dismiss();
            searchProgressDialog = null;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // The message dialog is dismissed before the activity goes away, which also drops its
        // finish-on-OK listener.
        if (messageDialog != null)
        {
            messageDialog.dismiss();
            messageDialog = null;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Skipped while the inherited blocked flag is set or when initialization fails.
        if (!blocked && ensureInitialized())
        {
            // When the map button of the bottom bar is checked, for example after rotation, the
            // map view is switched back in.
            if  (((BottomBarButton)findViewById(R.id.radio2)).isChecked())
                onClickMap(null);

            if (showingMap)
            {
                // Restore the map
                mapController.hideMap();
                // The center comes from onRetainNonConfigurationInstance and is null when no map
                // was created before the configuration change.
                GeoPoint mapCenter = (GeoPoint)getLastNonConfigurationInstance();
                if (mapCenter != null)
                {
                    mapController.getMapView().setCenter(mapCenter);
                    mapController.getMapView().refresh();
                }
                // drawerEnabled mirrors onClickMap and onClickList: off while the map is showing,
                // on for the list.
                drawerEnabled = false;
                attachMenuListeners(mapController.getMapView(), null);
            }
            else
            {
                drawerEnabled = true;
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // The sort criterion and the spinner position are both saved, so onCreate can restore the
        // order and the visible selection.
        outState.putInt(qualifyName("sortCriteria"), sortCriteria);
        outState.putInt("sortBy.getSelectedItemPosition()", sortSpinner.getSelectedItemPosition());
        try
        {
            // BundleSerializer writes the whole list. On failure it is logged, and for non-YWP
            // behaviours onCreate then finds no list and closes the screen.
            BundleSerializer.putSerializable(outState, "destinationList", destinationList);
        }
        catch (IOException e)
        {
            if (destinationList instanceof YwpResponse)
            {
                DebugLog.error("Failed to add YwpResponse to instance state", e);
            }
            else
            {
                DebugLog.error("Failed to add DestinationList to instance state", e);
            }
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.destination_select, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem sortBy = menu.findItem(R.id.menu_item_sortby);
        MenuItem mapSettings = menu.findItem(R.id.menu_map_settings);
        // Only one of the two items is visible at a time: sorting for the list, map settings for
        // the map.
        if(!showingMap){
            sortBy.setVisible(true);
            mapSettings.setVisible(false);
        }
        else{
            sortBy.setVisible(false);
            mapSettings.setVisible(true);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.menu_map_settings:
            Intent settingsMap = new Intent(this, SettingsMapActivity.class);
            // The list's toString value is passed as "listName" only when a list exists.
            if (destinationList != null)
                settingsMap.putExtra("listName", destinationList.toString());
            startActivity(settingsMap);
            break;
        case R.id.menu_item_sortby:
            // The menu item simply opens the hidden sort spinner, so the spinner listener handles
            // the choice.
            sortSpinner.performClick();
            break;
        default:
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The caller picks the behaviour code, but onCreate reads the address only for behaviour 5.
     * The initiate-search extra is always written as true here.
     */
    public static void putAddressExtras(Intent intent, int aActivityBehaviour,
                                        Address aAddress, boolean aInitiateSearch,
                                        AddCacheContainer[] aCachesToAdd)
    {
        setActivityBehaviour(intent, aActivityBehaviour);
        try
        {
            IntentReceivers.putSerialized(intent, qualifyName("address"), aAddress);
        }
        catch (IOException e)
        {
            DebugLog.error("Failed to add Address to intent", e);
        }
        putInitiateSearchExtra(intent, true);
        putCachesToAdd(intent, aCachesToAdd);
    }

    /**
     * Delegates to putDestinationListExtrasFull with initiateSearch true and no YWP qualifier.
     */
    public static void putDestinationListExtras(Intent intent, int aActivityBehaviour,
                                                ItemList aDestinationList,
                                                AddCacheContainer[] aCachesToAdd,
                                                boolean aInitiateSearch)
    {
        putDestinationListExtrasFull(intent, aActivityBehaviour, aDestinationList,
                                     aCachesToAdd, true, null);
    }

    /**
     * Writes the behaviour, the serialized list (only when non-null), the search flag, the caches
     * and an optional qualifier. The qualifier is read back by getYwpQualifier in startYwpSearch.
     */
    private static void putDestinationListExtrasFull(Intent intent, int aActivityBehaviour,
                                                     ItemList aDestinationList,
                                                     Parcelable[] aCachesToAdd,
                                                     boolean aInitiateSearch, String aYwpQualifier)
    {
        setActivityBehaviour(intent, aActivityBehaviour);
        if (aDestinationList != null)
        {
            try
            {
                IntentReceivers.putSerialized(intent, qualifyName("destinationList"), aDestinationList);
            }
            catch (IOException e)
            {
                if (aDestinationList instanceof YwpResponse)
                {
                    DebugLog.error("Failed to add YwpResponse to intent", e);
                }
                else
                {
                    DebugLog.error("Failed to add DestinationList to intent", e);
                }
            }
        }
        putInitiateSearchExtra(intent, aInitiateSearch);
        putCachesToAdd(intent, aCachesToAdd);
        if (aYwpQualifier != null)
            intent.putExtra(qualifyName("ywpQualifier"), aYwpQualifier);
    }

    /**
     * Uses behaviour 3. onCreate reads the manager, the filter and the subtitle back; the title
     * extra is written but onCreate does not read it.
     */
    public static void putSearchManagerExtras(Intent intent, AsyncSearchManager aSearchManager,
                                              NameFilter aLocalSearchRequest, String aTitle,
                                              String aSubtitle, AddCacheContainer[] aCachesToAdd)
    {
        setActivityBehaviour(intent, 3);
        try
        {
            IntentReceivers.putSerialized(intent, qualifyName("searchManager"), aSearchManager);
        }
        catch (IOException e)
        {
            DebugLog.error("Failed to put AsyncSearchManager", e);
        }

        try
        {
            IntentReceivers.putSerialized(intent, qualifyName("localSearchRequest"), aLocalSearchRequest);
        }
        catch (IOException e)
        {
            DebugLog.error("Failed to put LocalSearchRequest", e);
        }

        putCachesToAdd(intent, aCachesToAdd);
        intent.putExtra(qualifyName("title"), aTitle);
        intent.putExtra(qualifyName("subtitle"), aSubtitle);
    }

    /**
     * Uses behaviour 3 with a query. onCreate tells it apart from putSearchManagerExtras by the
     * presence of oneLineSearchText.
     */
    public static void putOneLineSearchExtras(Intent intent, String aOneLineSearchText,
                                              AddCacheContainer[] aCachesToAdd)
    {
        setActivityBehaviour(intent, 3);
        intent.putExtra(qualifyName("oneLineSearchText"), aOneLineSearchText);
        putCachesToAdd(intent, aCachesToAdd);
    }

    /**
     * Only has effect together with a one-line search; it makes onCreate merge matching favourites
     * into the results.
     */
    public static void putFavouritesSearchExtra(Intent aIntent)
    {
        aIntent.putExtra(qualifyName("favouritesSearch"), true);
    }

    public static void putIntersectionExtras(Intent intent, String aCountryCode, String aCity,
                                             String aStreetName, String aCrossStreetName,
                                             AddCacheContainer[] aCachesToAdd)
    {
        setActivityBehaviour(intent, 7);
        putCachesToAdd(intent, aCachesToAdd);
        intent.putExtra(qualifyName("countryCode"), aCountryCode);
        intent.putExtra(qualifyName("city"), aCity);
        intent.putExtra(qualifyName("streetName"), aStreetName);
        intent.putExtra(qualifyName("crossStreetName"), aCrossStreetName);
    }

    /**
     * setFlags replaces any flags already on the intent with FLAG_ACTIVITY_NO_HISTORY, so this
     * screen is not kept on the back stack once the user leaves it.
     */
    public static void putPositionExtras(Intent intent, String aLon, String aLat,
                                         AddCacheContainer[] aCachesToAdd)
    {
        setActivityBehaviour(intent, 9);
        putCachesToAdd(intent, aCachesToAdd);
        intent.putExtra(qualifyName("lon"), aLon);
        intent.putExtra(qualifyName("lat"), aLat);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }

    private static void putInitiateSearchExtra(Intent aIntent, boolean aInitiateSearch)
    {
        aIntent.putExtra(qualifyName("initiateSearch"), aInitiateSearch);
    }

    /**
     * Returns null unless this screen was opened through putDestinationListExtrasFull with a
     * qualifier, that is from a SearchResult click.
     */
    private String getYwpQualifier()
    {
        return getIntent().getStringExtra(qualifyName("ywpQualifier"));
    }

    /**
     * Returns null when the extra is missing or cannot be read; a read error is logged.
     */
    private Address getAddressExtra()
    {
        Address address = null;
        try
        {
            address = (Address)IntentReceivers.getSerialized(getIntent(), qualifyName("address"), Address.class);
        }
        catch (IOException e)
        {
            DebugLog.error("Failed to get Address from intent", e);
        }
        return address;
    }

    /**
     * Reads the same "destinationList" key that getYwpResponseExtra reads, but as a plain
     * ItemList.
     */
    private ItemList getDestinationListExtra()
    {
        ItemList destinationList = null;
        try
        {
            destinationList = (ItemList)IntentReceivers.getSerialized(getIntent(),
                                                                      qualifyName("destinationList"),
                                                                      ItemList.class);
        }
        catch (IOException e)
        {
            DebugLog.error("Failed to get DestinationList from intent", e);
        }
        return destinationList;
    }

    private YwpResponse getYwpResponseExtra()
    {
        YwpResponse destinationList = null;
        try
        {
            destinationList = (YwpResponse)IntentReceivers.getSerialized(getIntent(),
                                                                         qualifyName("destinationList"),
                                                                         YwpResponse.class);
        }
        catch (IOException e)
        {
            DebugLog.error("Failed to get YwpResponse from intent", e);
        }
        return destinationList;
    }

    /**
     * Read errors are ignored here and give null, as they do in getLocalSearchRequestExtra.
     */
    private AsyncSearchManager getSearchManagerExtra()
    {
        AsyncSearchManager searchManager = null;
        try
        {
            searchManager = (AsyncSearchManager)IntentReceivers.getSerialized(getIntent(),
                                                                              qualifyName("searchManager"),
                                                                              AsyncSearchManager.class);
        }
        catch (IOException ioe)
        {
            // Nonfatal
        }
        return searchManager;
    }

    private NameFilter getLocalSearchRequestExtra()
    {
        NameFilter localSearchRequest = null;
        try
        {
            localSearchRequest = (NameFilter)IntentReceivers.getSerialized(getIntent(),
                                                                           qualifyName("localSearchRequest"),
                                                                           NameFilter.class);
        }
        catch (IOException ioe)
        {
            // Nonfatal
        }
        return localSearchRequest;
    }

    /**
     * The extra is written only for a non-null array, so takeCachesToAdd returns null when none
     * were passed.
     */
    private static void putCachesToAdd(Intent aIntent, Parcelable[] aCachesToAdd)
    {
        if (aCachesToAdd != null)
            aIntent.putExtra(qualifyName("cachesToAdd"), aCachesToAdd);
    }

    /**
     * With remove set, the extra is taken out of the intent, so releaseCaches adds the caches at
     * most once. Forwarding to a child screen passes false and leaves them in place.
     */
    private Parcelable[] takeCachesToAdd(boolean remove)
    {
        Parcelable[] cachesToAdd = getIntent().getParcelableArrayExtra(qualifyName("cachesToAdd"));
        if (remove)
            getIntent().removeExtra(qualifyName("cachesToAdd"));
        return cachesToAdd;
    }

    private AdapterView.OnItemClickListener createItemClickListener(final AsyncSearchManager searchManager)
    {
        return new AdapterView.OnItemClickListener()
        {
            @Override
            public final void onItemClick(AdapterView<?> aAdapter, View aItem, int aIndex, long aRowId)
            {
                ListView listView = (ListView)aAdapter;
                // Rows at or beyond count minus footers are footer rows. Example: 10 items plus a
                // footer give a count of 11, so index 10 goes to the footer branch.
                if (aIndex < listView.getCount() - listView.getFooterViewsCount())
                {
                    Object obj = aAdapter.getItemAtPosition(aIndex);
                    if (obj instanceof Destination)
                    {
                        Destination destination;
                        // Only the exact DestinationCopy class is converted into a Destination of
                        // its type before dispatch; subclasses are used as they are.
                        if (obj.getClass() == DestinationCopy.class)
                        {
                            destination = new Destination((DestinationCopy)obj,
                                                          ((DestinationCopy)obj).type);
                        }
                        else
                        {
                            destination = (Destination)obj;
                        }

                        // An item without details is never dispatched. With details, a true return
                        // from dispatchResult means the caller's receivers took it and the screen
                        // closes through finishWithReceivers.
                        final boolean hasFullInfo = destination.details != null;
                        if (!hasFullInfo || !dispatchResult(destination))
                        {
                            // If the destination does not have full info, but there are
                            // currently any receivers, we can't proceed.
                            if (!hasFullInfo)
                            {
                                // Receivers registered for this destination class need position
                                // info, so an item without details cannot be returned to them, and
                                // an alert is shown instead.
                                ResultReceiver[] receivers =
                                    IntentReceivers.findReceivers(getIntent(), destination.getClass());
                                if (receivers != null && receivers.length > 0)
                                {
                                    showAlertDialog(null, getString(R.string.YWP_NO_POSITION_INFO));
                                    return;
                                }
                            }

                            // The detail screen gets the original copy object, not the converted
                            // Destination.
                            if (obj.getClass() == DestinationCopy.class)
                                destination = (Destination)obj;

                            // The exact class PersonDestination goes to a RouteController with
                            // this activity as its current activity; any other destination opens
                            // the info screen.
                            if (destination.getClass() == PersonDestination.class)
                            {
                                PersonDestination personDestination = (PersonDestination)destination;

                                RouteController rc = new RouteController(personDestination);
                                RouteController.currentActivity = DestinationSelectActivity.this;
                                rc.onEvent((short)2403, null);
                            }
                            else
                            {
                                showDestinationInfo(destination);
                            }
                        }
                        else
                        {
                            IntentReceivers.finishWithReceivers(DestinationSelectActivity.this);
                        }
                    }
                    else if (obj instanceof SearchResult)
                    {
                        // A SearchResult opens a new instance of this screen with the same
                        // behaviour, the current list, the caches (left in this intent) and the
                        // result's qualifier, which startYwpSearch applies in the child.
                        Intent myIntent = IntentReceivers.startActivityWithReceivers(DestinationSelectActivity.this,
                                                                                     DestinationSelectActivity.class);

                        putDestinationListExtrasFull(myIntent, getActivityBehaviour(), destinationList,
                                                     takeCachesToAdd(false), true,
                                                     ((SearchResult)obj).qualifier);
                        startActivityForResult(myIntent, 0);
                    }
                }
                else
                // Clicked on footer
                if (searchManager != null)
                {
                    // A paused search is resumed and shows progress again if it is still running.
                    // In every case the list is refreshed from the manager and postFooterUpdate
                    // decides whether the footer stays.
                    if (searchManager.isPaused())
                    {
                        searchManager.resume();
                        if (!searchManager.isDone())
                            showSearchProgress(searchManager);
                    }
                    searchManager.setContinuous(true);
                    destinationList = searchManager.getDestinationList();
                    postFooterUpdate(searchManager);
                }
            }
        };
    }

    /**
     * Opened for a result so the receivers carried by this intent travel on to
     * DestinationInfoActivity.
     */
    private void showDestinationInfo(Destination destination)
    {
        Intent myIntent = IntentReceivers.startActivityWithReceivers(this, DestinationInfoActivity.class);
        DestinationInfoActivity.putDestinationExtra(myIntent, destination);
        startActivityForResult(myIntent, 0);
    }

    @Override
    public final void handleServiceEvent(BillingHelper aService, int aRequestType, byte aReplyCode,
                                         Object aReqInfo)
    {
        // Every reply code except 16 and 61 closes the progress dialog and this screen. Code 61
        // shows a confirm dialog instead, and every code except 61 also goes to the base handler.
        // Example: for 16 neither happens here; only super handles it.
        if (aReplyCode != 16 && aReplyCode != 61)
        {
            dismissProgressDialog();
            finish();
        }

        if (aReplyCode == 61)
        {
            dismissProgressDialog();
            // The dialog is built inside runOnUiThread, so it is created on the UI thread
            // whichever thread delivered the reply.
            runOnUiThread(new Runnable()
            {
                @Override
                public final void run()
                {
                    final DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface arg0, int arg1)
                        {
                            finish();
                        }
                    };
                    final DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface arg0, int arg1)
                        {
                            // Continue opens ShopActivity with the same receivers; both buttons
                            // close this screen.
                            Intent intent = IntentReceivers.startActivityWithReceivers(DestinationSelectActivity.this,
                                                                                       ShopActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    };

                    try
                    {
                        Dialog alertDialog = createConfirmDialog(null,
                                                                 TextUtil.errorMessage(aReplyCode, aReqInfo),
                                                                 R.string.BUTTON_CANCEL, onCancel,
                                                                 R.string.GENERAL_CONTINUE, onOk);
                        alertDialog.show();
                    }
                    catch (Throwable t)
                    {
                        /* Activity might have expired in the last split second (before
                         * calling runOnUiThread), in which case we should not display
                         * anything.
                         */
                    }
                }
            });
        }
        else
            super.handleServiceEvent(aService, aRequestType, aReplyCode, aReqInfo);
    }

    @Override
    public final void onRequestStatus(BillingHelper aService, int aRequestType, byte aReplyCode, Object aReqInfo)
    {
        // Status updates take the same path as service events.
        handleServiceEvent(aService, aRequestType, aReplyCode, aReqInfo);
    }

    @Override
    protected final void showErrorDialog(String errorMessage)
    {
        // Nothing is shown once the screen is finishing; pressing OK on the error closes it.
        if (!isFinishing())
        {
            try
            {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface aDialog, int aWhich)
                    {
                        finish();
                    }
                };
                AlertDialog alertDialog = createDialogWithListener(errorMessage, null, R.string.BUTTON_OK,
                                                                   listener);
                alertDialog.show();
            }
            catch (Throwable t)
            {
                // The activity might already be gone; show nothing then
            }
        }
    }

    /**
     * Rebuilds the rows from scratch each time: the adapter is cleared, favourites go first, then
     * the given list. A new adapter is created and set only when the field is null.
     */
    private void updateListAdapter(ItemList aItemList)
    {
        if (adapter == null)
        {
            adapter = new CompositeAdapter(this, R.layout.composite_list_item_two_row_with_dist);
            listView.setAdapter(adapter);
        }

        adapter.clear();
        if (favourites != null)
        {
            adapter.addAll(favourites);
        }
        adapter.addAll(aItemList);
        adapter.notifyDataSetChanged();
    }

    /*
     * Shows or hides the "more results" footer and refreshes the list.
     */
    private void postFooterUpdate(final AsyncSearchManager searchManager)
    {
        // Posted to the list so it runs on the UI thread. The footer is shown while a paused
        // search has more local results or a finished one has more remote results.
        listView.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // Changes listView's adapter
                if ((searchManager.isPaused() && searchManager.hasMoreLocal()) || (searchManager.isDone() &&
                                                                                   searchManager.hasMoreRemote()))
                {
                    // The footer is added only once. Dropping the adapter makes updateListAdapter
                    // set a new one on the list after the footer is in place.
                    if (listView.getFooterViewsCount() == 0)
                    {
                        listView.addFooterView(footerView);
                        adapter = null;
                    }
                }
                else
                    listView.removeFooterView(footerView);
                updateListAdapter(destinationList);

                // Marks this refresh for the 300 ms skip in onRequestFinished.
                lastSearchTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * A null list only logs a warning and leaves the spinner as it was.
     */
    private void setSortByAdapter(final ItemList aList, boolean aPost)
    {
        if (aList == null)
        {
            DebugLog.warn("DestinationList is null in setSortByAdapter");
            return;
        }

        final Runnable task = new Runnable()
        {
            @Override
            public final void run()
            {
                // The relevance array gives three entries and the plain one two; the
                // onItemSelected shift depends on that count.
                int arrayId = (aList.supportsRelevance()
                               ? R.array.destination_select_sort_include_relevance
                               : R.array.destination_select_sort);
                String[] items = getResources().getStringArray(arrayId);
                ArrayAdapter adapter = new ArrayAdapter(DestinationSelectActivity.this,
                                                        android.R.layout.simple_spinner_dropdown_item,
                                                        items);
                adapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
                sortSpinner.setAdapter(adapter);
            }
        };

        // Callbacks pass true so the adapter is set on the UI thread after the current work;
        // onCreate passes false so setSelection can follow at once.
        if (aPost)
            sortSpinner.post(task);
        else
            task.run();
    }

    /**
     * The dialog is posted to the list view and stored in messageDialog; when aFinishAfterAlert is
     * set, OK also closes the screen.
     */
    private void showMessageDialog(final String aMessage, final boolean aFinishAfterAlert)
    {
        listView.post(new Runnable()
        {
            @Override
            public final void run()
            {
                messageDialog = createDialogWithListener(null, aMessage,
                                                         R.string.BUTTON_OK,
                                                         new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialog, int which)
                    {
                        if (aFinishAfterAlert)
                            finish();
                    }
                });
                messageDialog.show();
            }
        });
    }

    /**
     * The type of aResult selects the path: search manager, YWP response, map position, or an
     * address or intersection list.
     */
    @Override
    public final void onRequestFinished(BillingHelper aService, int aRequestType, Object aResult)
    {
        if (aResult instanceof AsyncSearchManager)
        {
            AsyncSearchManager searchManager = (AsyncSearchManager)aResult;

            // Until the search is done, updates arriving too soon after the last one are skipped
            if (searchManager.isDone() ||
                System.currentTimeMillis() > (lastSearchTime + 300))
            {
                // Request type 36 ends the "OLS search" timed event; any other type ends "Local
                // search".
                if (aRequestType == 36)
                    FlurryAgent.endTimedEvent("OLS search");
                else
                    FlurryAgent.endTimedEvent("Local search");

                destinationList = searchManager.getDestinationList();

                // The template's "#destName" is replaced by the reference destination's name, or
                // by the "nearby me" text when the manager has none.
                String resultMessage = destinationList.messageTemplate;
                int listSize = destinationList.size();
                if (resultMessage != null)
                {
                    Destination asmd = searchManager.getReferenceDestination();
                    final String message = TextUtil.replaceFirst(resultMessage, "#destName",
                                                                 asmd == null
                                                                 ? getString(R.string.BUTTON_NEARBY_ME)
                                                                 : asmd.getName());
                    // If zero results, remove it from standard search history
                    if (listSize == 0)
                    {
                        try
                        {
                            SearchHistory.instance.removeLatest();
                        }
                        catch (Exception e)
                        {
                            Log.i("DesetinationSelectActivity", "Failed to remove latest", e);
                        }
                    }

                    showMessageDialog(message, listSize == 0);
                }

                // The progress dialog is dismissed when the search finishes or pauses. The sort
                // spinner is set up only once, and only if at least one item has a type other than
                // 11.
                if (searchManager.isDone() || searchManager.isPaused())
                {
                    if (searchProgressDialog != null)
                        searchProgressDialog.dismiss();

                    if (sortSpinner.getAdapter() == null)
                    {
                        int size = destinationList.size();
                        for (int i = 0; i < size; i++)
                        {
                            if (destinationList.get(i).type != 11)
                            {
                                setSortByAdapter(destinationList, true);
                                break;
                            }
                        }
                    }
                }

                // Caches are released only once results exist. With none, a leftover message
                // dialog is dropped unless a new message was just shown.
                if (listSize > 0)
                {
                    releaseCaches();

                    postFooterUpdate(searchManager);
                }
                else
                {
                    if (resultMessage == null && messageDialog != null)
                    {
                        if (messageDialog.isShowing())
                            messageDialog.dismiss();
                        messageDialog = null;
                    }
                }
            }
        }
        else if (aResult instanceof YwpResponse)
        {
            final YwpResponse yr = (YwpResponse)aResult;
            dismissProgressDialog();
            int listSize = yr.size();
            // lastType follows the type of the first item whenever the list is non-empty.
            if (listSize > 0 && yr.get(0).type != yr.lastType)
                yr.lastType = yr.get(0).type;
            // No matches means an empty list and null items. The message depends on the behaviour;
            // other behaviours show an empty message, and OK closes the screen in every case.
            boolean noMatches = (listSize <= 0 && yr.items == null);
            if (noMatches)
            {
                if (listSize == 0)
                {
                    String message;
                    switch (getActivityBehaviour())
                    {
                    case 4: // YWP_COMPANY_SEARCH
                        message = getString(R.string.INFO_YWP_NO_COMPANY_FOUND);
                        break;
                    case 6: // YWP_PERSON_SEARCH
                        message = getString(R.string.INFO_YWP_NO_PERSON_FOUND);
                        break;
                    default:
                        message = "";
                        break;
                    }
                    showMessageDialog(message, true);
                }
            }
            else
            {
                releaseCaches();
                destinationList = yr;
                setSortByAdapter(yr, true);
                listView.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        // When items is set, a separate adapter holding only those items replaces
                        // the list's adapter; the adapter field and the favourites are not used on
                        // that path.
                        if (yr.items != null)
                        {
                            CompositeAdapter adapter =
                                new CompositeAdapter(DestinationSelectActivity.this,
                                                     R.layout.composite_list_item_two_row_with_dist);
                            adapter.addAll(yr.items);
                            listView.setAdapter(adapter);
                        }
                        else // no items
                            updateListAdapter(yr);
                    }
                });

                // Both sort-adapter tasks are posted to the spinner in order, so the secondary
                // list's adapter, set last, is the one left in place.
                if (yr.secondaryList != null)
                    setSortByAdapter(yr.secondaryList, true);
            }
        }
        else if (aResult instanceof GeoPoint)
        {
            // A position search ends on the info screen with a map-position destination at that
            // point, not in this list.
            GeoPoint geoPoint = (GeoPoint)aResult;
            dismissProgressDialog();
            releaseCaches();
            showDestinationInfo(new Destination((byte)3,
                                                getString(R.string.GENERAL_MAP_POSITION),
                                                null, geoPoint));
        }
        else
        {
            // The address search (5) delivers an Object[] whose first element is the list; other
            // searches may deliver an ItemList directly.
            if (getActivityBehaviour() == 5)
                FlurryAgent.endTimedEvent("Address search");

            ItemList foundList = null;
            if (aResult instanceof Object[])
            {
                Object[] arr = (Object[])aResult;
                if (getActivityBehaviour() == 5)
                    foundList = (ItemList)arr[0];
            }
            else
            if (aResult instanceof ItemList)
                foundList = (ItemList)aResult;

            if (foundList != null)
            {
                final ItemList list = foundList;
                if (list != null)
                {
                    dismissProgressDialog();
                    switch (getActivityBehaviour())
                    {
                    case 5:
                    case 7:

                        // A non-zero status asks the user to refine the search, yet a non-empty
                        // list is still shown below.
                        if (list.status != 0)
                        {
                            showMessageDialog(getString(R.string.INFO_PLEASE_REFINE_YOUR_SEARCH),
                                              false);
                        }
                        else if (list.messageTemplate != null)
                        {
                            showMessageDialog(list.messageTemplate, list.size() == 0);
                        }

                        if (list.size() > 0)
                        {
                            releaseCaches();
                            // Feature flags follow the first result's country and region when its
                            // address has a region.
                            Address address = list.get(0).address;
                            if (address != null && address.getRegion() != null)
                                FeatureFlags.update(address.getCountryCode(), address.getRegion());
                            destinationList = list;
                            setSortByAdapter(list, true);
                            listView.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    updateListAdapter(list);
                                }
                            });
                        }

                        break;
                    default:
                        // Lists for behaviours other than 5 and 7 are only logged as an error.
                        DebugLog.error(
                            "DestinationSelectActivity.deliverData, Not implemented",
                            new Exception());
                        break;
                    }
                }
            }
            else
            DebugLog.warn(
                "DestinationSelectActivity.deliverData, Unknown data type: " +
                aResult.getClass());
        }
    }

    /**
     * takeCachesToAdd removes the extra, so a second call finds nothing. Each non-null entry is
     * added to its cache, then settings are saved once.
     */
    private void releaseCaches()
    {
        Parcelable[] cachesToAdd = takeCachesToAdd(true);
        if (cachesToAdd != null)
        {
            for (int i = 0; i < cachesToAdd.length; i++)
            {
                AddCacheContainer cache = (AddCacheContainer)cachesToAdd[i];
                if (cache != null)
                    cache.addToCache();
            }
            AppSettings.getInstance().save();
        }
    }

    /**
     * Cancelling the dialog, for example with Back, also cancels the service request and closes
     * the screen.
     */
    private void showProgressDialog(String aTitle, String aMessage, final BillingHelper aService)
    {
        searchProgressDialog = showSpinnerDialog(this, aTitle, aMessage, false, true,
                                            new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface aDialog)
            {
                aService.cancel();
                finish();
            }
        });
    }

    /**
     * With nothing found yet, cancelling detaches the listener, cancels the search and closes the
     * screen. Otherwise a running search is paused and the footer appears so it can be resumed; a
     * finished or paused search just closes the dialog.
     */
    private void showSearchProgress(final AsyncSearchManager aSearchManager)
    {
        searchProgressDialog = createProgressDialog(getString(R.string.PROGRESSPOPUP_SEARCHING),
                                               aSearchManager.getProgressMessage());
        searchProgressDialog.setCancelable(true);
        searchProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
            @Override
            public final void onCancel(DialogInterface aDialog)
            {
                if (destinationList == null || destinationList.size() == 0)
                {
                    aSearchManager.setListener((RequestListener)null);
                    aSearchManager.cancel();
                    finish();
                }
                else if (!aSearchManager.isDone() && !aSearchManager.isPaused())
                {
                    aSearchManager.pause();
                    postFooterUpdate(aSearchManager);
                }
            }
        });
        // The Cancel button follows the same rules as cancelling the dialog.
        searchProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                                  getString(R.string.BUTTON_CANCEL),
                                  new DialogInterface.OnClickListener()
        {
            @Override
            public final void onClick(DialogInterface aDialog, int aWhich)
            {
                if (destinationList == null || destinationList.size() == 0)
                {
                    aSearchManager.setListener((RequestListener)null);
                    aSearchManager.cancel();
                    finish();
                }
                else if (!aSearchManager.isDone() && !aSearchManager.isPaused())
                {
                    aSearchManager.pause();
                    postFooterUpdate(aSearchManager);
                }
            }
        });
        searchProgressDialog.show();
    }

    /**
     * Safe to call repeatedly, because the field is reset to null after the first dismissal.
     */
    private void dismissProgressDialog()
    {
        if (searchProgressDialog != null)
        {
            searchProgressDialog.dismiss();
            searchProgressDialog = null;
        }
    }

    /**
     * Does nothing while the list is already shown. The map is cleared and the title bar, shadow,
     * drawer and menu touch mode are restored.
     */
    public void onClickList(View v)
    {
        if (showingMap)
        {
            viewSwitcher.showPrevious();
            if (mapController != null)
                mapController.clear();
            setTitleBarVisible(true);

            findViewById(R.id.bottombarshadow).setVisibility(View.VISIBLE);
            drawerEnabled = true;
            setMenuTouchMode(true);
            showingMap = false;
        }
    }

    /**
     * The controller is created on the first use, then given the current list before the view
     * switches to the map.
     */
    public void onClickMap(View v)
    {
        if (!showingMap)
        {
            if (mapController == null)
            {
                mapController = MapController.create(this, viewSwitcher, false);
            }

            mapController.showList(destinationList);
            viewSwitcher.showNext();

            setTitleBarVisible(false);

            findViewById(R.id.bottombarshadow).setVisibility(View.GONE);
            drawerEnabled = false;
            setMenuTouchMode(false);
            showingMap = true;

        }
    }

    @Override
    public Object onRetainNonConfigurationInstance()
    {
        // Keeps the map center over a configuration change; onResume reads it back with
        // getLastNonConfigurationInstance.
        return (mapController == null ? null : mapController.getMapView().getCenter());
    }
}
