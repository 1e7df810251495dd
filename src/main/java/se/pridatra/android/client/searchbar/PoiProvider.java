/*
 * Serves search-bar suggestions. onCreate fills the Destination table of SearchCacheHelper with
 * location history, favourites and recent destinations. query instead builds its rows in memory
 * from search history, favourites and visible categories, matching the typed text as a
 * case-insensitive substring, and returns null when nothing matches. insert uses that null to
 * choose between inserting and updating a cached row. Every suggestion row has the seven-column
 * layout that buildRow fills.
 */
package se.pridatra.android.client.searchbar;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.route.Category;
import se.pridatra.route.Destination;
import se.pridatra.sound.route.FavouriteStore;
import se.pridatra.sound.route.LocationHistory;
import se.pridatra.route.NamedLocation;
import se.pridatra.route.SearchHistory;

public class PoiProvider extends ContentProvider {

	
    /**
     * Computed once when the class loads, so a later change to SearchConfig.packageName reaches
     * neither this nor contentUri.
     */
    public static String authority = SearchConfig.packageName + ".searchbar.PoiProvider";
	
	public static final Uri contentUri = Uri.parse("content://" + authority);

	public static int searchIcon = DeviceInfo.useInvertedIcons ? R.drawable.search_inverted_actionbar : R.drawable.search_actionbar;
	public static int historyIcon = DeviceInfo.useInvertedIcons ? R.drawable.search_history_inverted_ic : R.drawable.search_history_ic;
	
	private static final UriMatcher uriMatcher;
	private static Map projectionMap;
	private SearchCacheHelper dbHelper;
	
	static
	{
		
		// -1 is what match returns for a URI that no pattern fits, and getType sends it to its
		// default branch. Each suggest path is registered with and without a trailing segment, so
		// both forms map to the same code.
		uriMatcher = new UriMatcher(-1);
		uriMatcher.addURI(authority, "dictionary", 0);
        uriMatcher.addURI(authority, "dictionary/#", 1);

    	// to get suggestions...
    	uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY, 2);
    	uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_QUERY + "/*", 2);
    	
    	//  to get shortcuts...
    	uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT, 3);
    	uriMatcher.addURI(authority, SearchManager.SUGGEST_URI_PATH_SHORTCUT + "/*", 3);

    	
    	projectionMap = new HashMap();
    	projectionMap.put("category", "category");
    	projectionMap.put("name", "name");

    	
    	
	}
	
	@Override
	public boolean onCreate()
	{
	    /*
	     * Fills the search cache with recent searches, favourites and recent destinations.
	     */
		if (LocationHistory.instance.getEntries(6) == null)
			return false;
	    // Creating the helper does not open the database; getWritableDatabase below does, and
	    // SearchCacheHelper.onOpen then drops and recreates the table, so the loops start from an
	    // empty table.
	    dbHelper = new SearchCacheHelper(getContext());
	    
	    ContentValues insertValues = new ContentValues();
	    ContentValues poiValues = new ContentValues();
	    SQLiteDatabase db = dbHelper.getWritableDatabase();
	    
	    // History lists 0 to 7 are read and null lists skipped. String values become plain search
	    // rows, Destination values go through insertPoi, and other value types are ignored.
	    for (int i = 0; i < 8; i++)
	    {
	    	Vector v;
	    	if ((v = LocationHistory.instance.getEntries(i)) != null)
	    	{
	    	    Iterator it = v.iterator();
	    	    while (it.hasNext())
	    	    {
	    	    	NamedLocation next = (NamedLocation)it.next();
	    	    	if (next.getValue() instanceof String)
	    	    	{	    	
	    	    		String category = (String) next.getValue();
	    	    		insertValues.put(SearchManager.SUGGEST_COLUMN_ICON_1, Integer.valueOf(historyIcon));
	    	    		insertValues.put("name", category);
	    	    		insertValues.put("intentaction", Intent.ACTION_SEARCH);
	    	    		db.insert("Destination", "", insertValues);
	    	    		insertValues.clear();
	    	    	} else if(next.getValue() instanceof Destination) {
	    	    		Destination dst = (Destination) next.getValue();
	    	    		insertPoi(db,dst,poiValues,R.drawable.details_map,false);
	    	    	}
	    	    }
	    	}
	    }
	    
	    FavouriteStore poiProvider;
	    // Any exception while reading favourites or recents ends onCreate with false and keeps the
	    // rows already inserted.
	    try
	    {
	    	poiProvider = PurchaseController.getFavouriteStore();
	    	int poiCount = poiProvider.getFavouriteCount();
	    	for(int i = 0; i < poiCount; i++)
	    	{
	    		Destination dest = poiProvider.getFavourite(i);
	    		insertPoi(db,dest,poiValues,R.drawable.favourite_ic,true);
	    	}
	    	
	    	// Favourites were inserted with ACTION_VIEW and recents use ACTION_SEARCH. A recent
	    	// with the same id as a favourite replaces that favourite's row, because recents are
	    	// written second.
	    	int recentsCount = poiProvider.getRecentCount();
	    	for(int i = 0; i < recentsCount; i++)
	    	{
	    		Destination dest = poiProvider.getRecent(i);
	    		insertPoi(db, dest, poiValues, R.drawable.favourite_ic, false);
	    	}
	    	
	    }
	    catch (Exception e)
	    {
	    	Log.w("PoiProvider", "Failed to get favourites", e);
	    	return false;
	    }
	    
		return true;
	}
	
	/**
	 * Writes one destination row, replacing any row with the same poiid, which is the table's
	 * primary key. It does nothing if dest or contentValues is null, and dest.position must be
	 * non-null. Address columns are set only when there is an address, and the map is cleared
	 * afterwards so the caller can reuse it.
	 */
	private static void insertPoi(SQLiteDatabase db, Destination dest, ContentValues contentValues, int icon, boolean isActionView)
	{
    	if (dest != null && contentValues != null)
    	{
    		if (dest.address != null)
    		{
    			contentValues.put("country", dest.address.getCountry());
    			contentValues.put("region", dest.address.getRegion());
    			contentValues.put("city", dest.address.getCity());
    			contentValues.put("citypart", dest.address.getCityPart());
    			contentValues.put("postalcode", dest.address.getPostalCode());
    			contentValues.put("streetname", dest.address.getStreetName());
    			contentValues.put("streetnr", dest.address.getStreetNumber());
    		}
    		contentValues.put("poiid", dest.id);
    		contentValues.put("intentaction", isActionView ? Intent.ACTION_VIEW : Intent.ACTION_SEARCH);
    		contentValues.put(SearchManager.SUGGEST_COLUMN_ICON_1, icon);
    		contentValues.put("name", dest.getName());
    		contentValues.put("lat", dest.position.lat);
    		contentValues.put("lon", dest.position.lon);
    		contentValues.put("timestamp", (new Timestamp(System.currentTimeMillis())).getTime());
    		
    		db.insertWithOnConflict("Destination", "", contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    		contentValues.clear();
    	}

	}
	
	/**
	 * selectionArgs[0] must be non-null. Sources are added in this order: search history, then
	 * favourites not already listed, then category names not already listed.
	 */
	@Override
	public Cursor query(Uri uri, String[] projections, String selection, String[] selectionArgs, String sortOrder)
	{
		// The column order must match the slots buildRow fills: id, text 1, text 2, icon, intent
		// action, query, intent data.
		MatrixCursor cursor = new MatrixCursor(new String[]{ "_id", SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_ICON_1, "suggest_intent_action", SearchManager.SUGGEST_COLUMN_QUERY, SearchManager.SUGGEST_COLUMN_INTENT_DATA });
		
		int count = 0;
		
		ArrayList poiIds = new ArrayList();
		ArrayList suggests = new ArrayList();
		
		Vector lastQueries = SearchHistory.instance.getEntries();
		for (int i = 0; i < lastQueries.size(); i++)
		{
			Object o = lastQueries.get(i);
			int icon = historyIcon;
			if (o instanceof Destination)
				if (((Destination)o).type == 4)
					icon = R.drawable.favourite_ic;
			// buildRow runs before the match test, so a history entry that is filtered out still
			// records its id or text and later suppresses an equal favourite or category. count is
			// stepped back for it to keep _id values consecutive. For example, entries A (match),
			// B (no match) and C (match) get _ids 0 and 1.
			String[] suggest = buildRow(count++, o, poiIds, suggests, icon);
			if (suggest[1].toLowerCase().contains(selectionArgs[0].toLowerCase()))
				cursor.addRow(suggest);
			else
				count--;
		}

		// The limit of 50 is checked once before each block, so a block that starts under it may
		// add any number of rows.
		if (count < 50)
		{
			FavouriteStore poiProvider = PurchaseController.getFavouriteStore();
			int pois = poiProvider.getFavouriteCount();
			for (int i = 0; i < pois; i++)
			{
				Destination dest = poiProvider.getFavourite(i);
				// poiIds holds only type-4 destinations from history, so only those block a repeat
				// here.
				if (!poiIds.contains(dest.id))
				{
					if (dest.getName().toLowerCase().contains(selectionArgs[0].toLowerCase()))
						cursor.addRow(buildRow(count++, dest, poiIds, suggests, R.drawable.favourite_ic));
				}
			}
		}
		
		if (count < 50)
		{
			for (int i = 0; i < Category.categories.length; i++)
			{
				Category cpc = Category.categories[i];
				if (cpc.visible)
				{
					String suggest = cpc.toString();
					if (!suggests.contains(suggest))
					{
						if (suggest.toLowerCase().contains(selectionArgs[0].toLowerCase()))
						{
		    	    		cursor.addRow(buildRow(count, suggest, poiIds, suggests, searchIcon));
		    	    		count++;
						}
					}
				}
				// Subcategories are scanned even when their parent is not visible; each is shown
				// only if it is visible itself.
				if (cpc.subCategories != null)
				{
					for (int j = 0; j < cpc.subCategories.length; j++)
					{
						Category c = cpc.subCategories[j];
						if (c.visible)
						{
							String sugg = c.toString();
							if (!suggests.contains(sugg))
							{
								if (sugg.toLowerCase().contains(selectionArgs[0].toLowerCase()))
								{
									cursor.addRow(buildRow(count, sugg, poiIds, suggests, searchIcon));
									count++;
								}
							}
						}
					}
				}
			}
		}

		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		// insert treats the null returned for an empty result as meaning that no suggestion
		// contains the name.
		if ( !cursor.moveToFirst() ) {
		          cursor.close();
		          cursor = null;
		}
		return cursor;
	}
	
	/**
	 * Fills one row and records what was added: strings go into suggests, and ids of type-4
	 * destinations into poiIds. For example, a type-4 destination Cafe on Main Street gives text 1
	 * "Cafe", text 2 "Main Street", ACTION_VIEW and its id as data. Any other type gives "Cafe
	 * Main Street", an empty text 2 and ACTION_SEARCH.
	 */
	private static String[] buildRow(int count, Object o, ArrayList poiIds, ArrayList suggests, int icon) {
		String[] suggest = new String[7];
		if (o instanceof String) {
			String cpc = (String)o;
			suggests.add(cpc);
			suggest[0] = String.valueOf(count);
			suggest[1] = cpc;
			suggest[2] = "";
			suggest[4] = Intent.ACTION_SEARCH;
			suggest[5] = cpc;
			suggest[6] = "";
		} else if (o instanceof Destination) {
			Destination dest = (Destination)o;
			suggest[0] = String.valueOf(count);
			suggest[1] = dest.getName() + ((dest.address != null && (dest.type != 4)) ? " " + dest.address.getStreetName() : "");
			if (dest.type == 4 && dest.address != null)
				suggest[2] = dest.address.getStreetName();
			else
				suggest[2] = "";
			suggest[4] = (dest.type == 4) ? Intent.ACTION_VIEW : Intent.ACTION_SEARCH;
			suggest[5] = dest.getName() + ((dest.address != null && dest.type != 4) ? " " + dest.address.getStreetName() : "");
			suggest[6] = String.valueOf(dest.id);
			if (dest.type == 4)
				poiIds.add(Integer.valueOf(dest.id));
		}
		suggest[3] = String.valueOf(icon);
		return suggest;
	}

	@Override
	public String getType(Uri uri)
	{
        // Only the suggest codes 2 and 3 are answered; dictionary codes 0 and 1 and unmatched URIs
        // (-1) throw.
        switch (uriMatcher.match(uri)) {
        case 2:
                /*
                 * Search results
                 */
                return SearchManager.SUGGEST_MIME_TYPE;
        case 3:
                /*
                 * Shortcut
                 */
                return "vnd.android.cursor.item/vnd.android.search.suggest";

        default:
                throw new IllegalArgumentException("PoiProvider: Unknown URL " + uri);
        }
	}
	
	@Override
	public Uri insert(Uri uri, ContentValues initialValues)
	{
	    /*
	     * Initializes the search cache if it hasn't been set up yet.
	     */

		if(dbHelper == null || dbHelper.getWritableDatabase() == null) {
			// If onCreate returns false before creating the helper, dbHelper stays null and
			// nothing is written.
			onCreate();
		}
		if(dbHelper != null) {
			String name = initialValues.getAsString("name");
			
			// Looks the name up as a substring in the in-memory suggestion sources, not in the
			// table, so initialValues must hold a non-null name.
			Cursor existing = query(uri, null, null, new String[]{name}, null);
			if(existing == null) {
				dbHelper.getWritableDatabase().insertWithOnConflict("Destination", "", initialValues,SQLiteDatabase.CONFLICT_REPLACE);
			}
			else {
				existing.close();
				// With a poiid, the row with that id is replaced. Without one, every search row
				// with exactly this name is updated, and nothing changes if there is no such row.
				if(initialValues.containsKey("poiid")) {
					dbHelper.getWritableDatabase().insertWithOnConflict("Destination", "", initialValues,SQLiteDatabase.CONFLICT_REPLACE);
				} else {
				dbHelper.getWritableDatabase().update("Destination", initialValues, "name=? and intentaction='android.intent.action.SEARCH'", new String[]{name});
				}
			}
		}
		
		return null;
	}

	@Override
	public int delete(Uri uri, String where, String[] whereArgs)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String where, String[] whereArgs)
	{
		throw new UnsupportedOperationException();
	}
	

}
