/*
 * Shows the shop's product categories for a region chosen in a spinner, and opens the product
 * screen for a clicked category. onCreate builds the list and the empty spinner, then
 * generateRegionAdapter asks BillingManager for the catalog with this activity as the callback.
 * onResult stores the catalog and, on the UI thread, populateRegions fills the spinner and
 * attaches a selection listener that clears the list and calls showRegion. selectedRegion is
 * shared state: it is restored from the saved bundle, falls back to the catalog default, changes
 * on each selection and is passed on to the product screen.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.PurchaseResultCallback;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.map.TextUtil;
import se.pridatra.route.ProductCategory;
import se.pridatra.route.ProfileResponse;
import se.pridatra.route.SubscriptionProposal;

/**
 * Activity hosting the product shop list view, i.e. a list of productCategories
 */
public class ShopActivity extends BaseActivity implements PurchaseResultCallback {
	Spinner regionSpinner;
	ArrayAdapter regionAdapter;
	CompositeAdapter categoryAdapter;

	/**
	 * Catalog delivered by onResult; null until then, which onSaveInstanceState checks before
	 * saving.
	 */
	ProfileResponse shopCatalog;
	private List categories = null;
	/**
	 * Region whose categories are shown; after recreation it holds the saved name before any
	 * catalog exists.
	 */
	CharSequence selectedRegion = null;
	/**
	 * Read from the launching intent; onStart logs it once and then clears it, so later starts log
	 * a normal open.
	 */
	private boolean openedFromNotification = false;
	
	/**
	 * Adds every non-null catalog region to the spinner adapter and returns a map from each
	 * region's index in the catalog Vector to its name; the selection listener looks regions up in
	 * this map by row id.
	 */
	private HashMap populateRegions() {
		HashMap regions = new HashMap();
		Vector ro = shopCatalog.getRegions();
		CharSequence region = null;
		for (int idx = 0; idx < ro.size(); idx++) {
			region = (CharSequence)ro.get(idx);
			if (region != null) {
				regions.put(idx, region);
				regionAdapter.add(region);
			}
		}

		// A region restored from saved state wins; only when none exists is the catalog default
		// used.
		if (selectedRegion == null)
			selectedRegion = shopCatalog.getDefaultRegion();
		// A chosen region missing from the catalog falls back to the first row, e.g. regions [A,
		// B] with saved C select A.
		if (ro.size() > 0 && !ro.contains(selectedRegion))
			regionSpinner.setSelection(0);
		else
			if (regions.size() > 0)
				regionSpinner.setSelection(regionAdapter.getPosition(selectedRegion));
		// With one region or none the spinner is hidden, so no user selection can fill the list;
		// showRegion is called directly with the last region read in the loop.
		if (regions.size() > 1) {
			regionSpinner.setVisibility(View.VISIBLE);
		} else {
			regionSpinner.setVisibility(View.GONE);
			showRegion(region);
		}
		categoryAdapter.notifyDataSetChanged();
		
		return regions;
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// If base initialisation fails, the activity stops here without setting a layout.
		if (!ensureInitialized())
			return;
		setContentView(R.layout.activity_shop);
		setTitle(getString(R.string.MOBILE_SHOP_MY_SHOP));

		ListView listView = (ListView) findViewById(android.R.id.list);
		// Inflated with the list as parent but not attached, so the list's layout params apply
		// when addHeaderView adds it.
		View headerView   = getLayoutInflater().inflate(R.layout.shop_list_header, listView, false);
		categoryAdapter   = new CompositeAdapter(this, R.layout.composite_list_item_shop_activity);
		
		Intent intent = getIntent();
		if (intent != null)
			openedFromNotification = intent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false);
		else
			openedFromNotification = false;
		
		// The header takes position 0; getItemAtPosition on the parent allows for it and gives
		// null for the header row, which the click handler checks.
		listView.addHeaderView(headerView);
		listView.setAdapter(categoryAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * Opens the product view for the clicked product category.
			 */
			public final void onItemClick(AdapterView parent, View v,
					int position, long id) {		
				// The intent is built before the clicked row is checked, but it is only started
				// when the row is a category.
				Intent intent = IntentReceivers.startActivityWithReceivers(ShopActivity.this, ShopProductActivity.class);

				ProductCategoryItem shopProductCategory = (ProductCategoryItem) parent
						.getItemAtPosition(position);
				if (shopProductCategory != null) {
					ProductCategory category  = shopProductCategory.getCategory();
					String region = selectedRegion == null ? null : selectedRegion.toString();
					// Proposals for this category and region are copied from the Vector into a
					// typed array before handing it over.
					Vector proposalvector = shopCatalog.getSubscriptionProposals(category, region);
					SubscriptionProposal[] proposals = new SubscriptionProposal[proposalvector.size()];
					for (int i=0; i<proposals.length; i++)
						proposals[i] = (SubscriptionProposal)proposalvector.get(i);

					// Extras carry the int keys returned by ObjectRegistry.register, not the
					// objects themselves.
					intent.putExtra("ProductCategoryKey", ObjectRegistry.register(category));
					intent.putExtra("SubscriptionProposalsKey", ObjectRegistry.register(proposals));
					// The subtitle extra is added only when a region is known.
					if (region != null)
						intent.putExtra("subtitle", ObjectRegistry.register(region));
					
					startActivityForResult(intent, 0);
				}
			}
		});
		
		// Restored before the catalog request, so populateRegions prefers the saved region over
		// the default.
		if (savedInstanceState != null) {
			selectedRegion = savedInstanceState.getString("SelectedRegion");
		}

		generateRegionAdapter();		
	}

	/**
	 * Builds an empty spinner adapter and only then requests the catalog, so the adapter and
	 * spinner exist when onResult uses them.
	 */
	private void generateRegionAdapter() {
		ArrayList strings = new ArrayList();
		regionAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_item, strings);
		regionAdapter.setDropDownViewResource(R.layout.composite_standard_spinner_item);
		regionSpinner = (Spinner)findViewById(R.id.shopListSpinner);
		regionSpinner.setAdapter(regionAdapter);
		regionSpinner.setPrompt(TextUtil.getText(125));
		BillingManager.getInstance().requestPurchase(this, this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.endTimedEvent("Time to open shop");
		
		// The notification flag is cleared after logging, so only the first start after such a
		// launch counts as one.
		if (openedFromNotification) {
			FlurryAgent.logEvent("Opened shop from push notification");
			openedFromNotification = false;
		}
		else
			FlurryAgent.logEvent("Shop opened");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Retries initialisation if onCreate returned early.
		if ((!initialized) && !ensureInitialized()) {
			return;
		}
	}

	@Override
	protected void onDestroy()
	{
		dismissProgress();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Nothing to save until the shop catalog has arrived.
		if (shopCatalog != null) {
			// onCreate reads back only SelectedRegion.
			outState.putString("SelectedRegion", selectedRegion == null ? null : selectedRegion.toString());
			outState.putBoolean("RegionSpinnerClicked", regionSpinner != null && regionSpinner.isInTouchMode());
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * Appends the region's categories, with duplicate ids removed, and records the region as
	 * selected; callers must clear categoryAdapter first, as the spinner listener does, or rows
	 * from several regions pile up.
	 */
	private void showRegion(CharSequence element) {
		categories = new LinkedList();
		List cat = getProductCategories(element);
		categories = removeDuplicateCategories(cat);
		for (Iterator it = categories.iterator(); it.hasNext();) {
			ProductCategory category = (ProductCategory) it.next();
			categoryAdapter.add(new ProductCategoryItem(this, category));
		}
		selectedRegion = element;
		categoryAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Keeps the first category for each id, in input order, by comparing each item with all those
	 * kept so far; e.g. ids [3, 5, 3] give [3, 5].
	 */
	private static List removeDuplicateCategories(List categories) {
		List filteredCategories = new LinkedList();
		for (Iterator it = categories.iterator(); it.hasNext();) {
			ProductCategory cat = (ProductCategory) it.next();
			boolean isNew = true;
			for (Iterator filteredIt = filteredCategories.iterator(); filteredIt.hasNext();) {
				ProductCategory filtCat = (ProductCategory) filteredIt.next();
				if(cat.getId().equals(filtCat.getId())) {
					isNew = false;
				}
			}
			if (isNew)
				filteredCategories.add(cat);
		}
		return filteredCategories;
	}

	private List getProductCategories(CharSequence region) {
		List categories = new LinkedList();
		
		// Convert the Vector returned from ShopCatalog to List...
		List somCategories = shopCatalog.getCategoriesForRegion((String)region);
		for (Iterator i = somCategories.iterator(); i.hasNext();)
			categories.add((ProductCategory)i.next());
		
		return categories;
	}

	/**
	 * Every view change is posted with runOnUiThread, which runs it at once if the callback
	 * already arrives on the UI thread.
	 */
	@Override
	public final void onResult(ProfileResponse result) {
		this.shopCatalog = result;
		runOnUiThread(new Runnable() {
			public final void run() {
				final HashMap regions = populateRegions();
				// Attached only after populateRegions, so the listener reads the map that was just
				// built.
				regionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { 
					public void onItemSelected(AdapterView parent,
							View view, int position, long id) {
						// Drops the previous region's rows before showRegion adds the new ones.
						categoryAdapter.clear();
						// ArrayAdapter uses the row position as the id, which serves as the key
						// into the regions map.
						selectedRegion = (CharSequence)regions.get((int)id);
						FlurryAgent.logEvent("Changed region in shop");
						showRegion(selectedRegion);
					}
		
					public void onNothingSelected(AdapterView parent) {
						// Do nothing.
					}
				});
			}
		});

	}
}
