/*
 * Builds the ordered list of entries for the navigation drawer and decides which activities may
 * show the drawer. buildMenu assembles a new static list on each call, adding fixed top-level
 * entries, some of them gated by feature flags or app settings, and two parents whose children are
 * nested beneath them. It then appends any extra entries stored earlier through setExtraItems, so
 * that call must come before buildMenu for those entries to appear. shouldShowDrawer checks the
 * navigation state and a static set of excluded activity classes. All state is static, shared by
 * every caller and unsynchronized.
 */
package se.pridatra.android.client.drawer;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.debug.DebugConfig;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.route.FeatureFlags;
import se.pridatra.route.MenuEntry;

/**
 * It handles the menu items that are displayed in the drawer menu.
 */
public final class DrawerMenu
{
	// List of activities that should not display the drawer
	private static HashMap excludedActivities = new HashMap();
		
	static {
		// Used as a set: only keys matter, so lookups go through containsKey and every value is
		// null.
		excludedActivities.put(se.pridatra.android.client.activity.MainActivity.class, null);
		excludedActivities.put(se.pridatra.android.client.activity.GuidanceActivity.class, null);
		excludedActivities.put(se.pridatra.android.client.activity.SetupActivity.class, null);
	}
	
	/**
	 * Raw list whose elements appendExtraItems casts to MenuEntry; any other element type throws
	 * ClassCastException when the menu is built.
	 */
	private static List			extraItems	= null;
	
	/** Items in the menu. */
	private static ArrayList<DrawerMenuItem> menuItems			= null;
	
	/**
	 * Creates a new list of the menu items that should be displayed in the drawer, followed by any extra items.
	 * 
	 * @param context
	 * @return
	 */
	public static ArrayList<DrawerMenuItem> buildMenu(final Context context)
	{
		// Replacing the list rather than clearing it means repeated calls never accumulate
		// duplicates, and a list returned by an earlier call is left untouched.
		menuItems = new ArrayList<DrawerMenuItem>();
		
        menuItems.add(new DrawerMenuItem("drawer_shop_dic", context.getString(R.string.MOBILE_SHOP_MY_SHOP), R.string.MOBILE_SHOP_MY_SHOP,
        		"ShopActivity"));
		
        menuItems.add(new DrawerMenuItem("drawer_map_dic", context.getString(R.string.BUTTON_MAP), R.string.BUTTON_MAP,
        		"ShowMapActivity"));
		
        
        // With both search flags off, Find is a single leaf that opens place search; otherwise it
        // becomes a parent with no target of its own.
        if(!FeatureFlags.personSearchEnabled && !FeatureFlags.companySearchEnabled) {
        	
            menuItems.add(new DrawerMenuItem("drawer_find_dic", context.getString(R.string.BUTTON_FIND_PLACES), R.string.BUTTON_FIND_PLACES,
            		"FindPlacesActivity"));
        } else {
        	// Example: personSearchEnabled true and companySearchEnabled false gives Find with two
        	// children, places and person; place search is always the first child.
        	DrawerMenuItem find_item = new DrawerMenuItem("drawer_find_dic", context.getString(R.string.BUTTON_FIND), R.string.BUTTON_FIND, null);
        	
    		find_item.addChild(new DrawerMenuItem(context.getString(R.string.BUTTON_FIND_PLACES), R.string.BUTTON_FIND_PLACES,
        		"FindPlacesActivity"));
        	if(FeatureFlags.personSearchEnabled) {
        		// Person and company search share one activity and differ only in the trailing
        		// argument, 2 or 3.
        		find_item.addChild(new DrawerMenuItem(context.getString(R.string.BUTTON_FIND_PERSON), R.string.BUTTON_FIND_PERSON,
	        		"FindGeneralActivity", 2));
        	}
        	if(FeatureFlags.companySearchEnabled) {
        		find_item.addChild(new DrawerMenuItem(context.getString(R.string.BUTTON_FIND_COMPANY), R.string.BUTTON_FIND_COMPANY,
						"FindGeneralActivity", 3));
        	}
        	menuItems.add(find_item); 
        }
        
		
        menuItems.add(new DrawerMenuItem("drawer_favourite_dic", context.getString(R.string.BUTTON_FAVOURITES), R.string.BUTTON_FAVOURITES,
        		"FavouritesActivity"));
		
        menuItems.add(new DrawerMenuItem("drawer_my_trips_dic", context.getString(R.string.MY_TRIPS), R.string.MY_TRIPS,
                "MyTripsActivity"));
		
        if (AppSettings.getInstance().publicTransportEnabled)
        {
            menuItems.add(new DrawerMenuItem("drawer_public_transport_dic", context.getString(R.string.BUTTON_PUBLIC_TRANSPORT), R.string.BUTTON_PUBLIC_TRANSPORT,
            		"PublicTransportFindActivity"));
        }
		
        if (AppSettings.getInstance().myMapsEnabled)
        {
            menuItems.add(new DrawerMenuItem("drawer_my_maps_dic", context.getString(R.string.HYBRID_SETTINGS_TITLE), R.string.HYBRID_SETTINGS_TITLE,
            		"MyMapsActivity"));
        }
		
        menuItems.add(new DrawerMenuItem("drawer_my_wisepilot_dic", context.getString(R.string.MOBILE_SHOP_MY_WISEPILOT), R.string.MOBILE_SHOP_MY_WISEPILOT,
        		"MyWisepilotActivity"));
		
        DrawerMenuItem settings_item = new DrawerMenuItem("drawer_settings_dic", context.getString(R.string.BUTTON_SETTINGS), R.string.BUTTON_SETTINGS, null);
        
        settings_item.addChild(new DrawerMenuItem(context.getString(R.string.SETTINGS_GENERAL), R.string.SETTINGS_GENERAL,
        		"SettingsGeneralActivity"));
        
        // Either speed feature alone is enough to add the shared speed-alerts child.
        if (AppSettings.getInstance().speedAlertsEnabled || AppSettings.getInstance().speedCamerasEnabled)
        {
            settings_item.addChild(new DrawerMenuItem(context.getString(R.string.SETTINGS_SPEED_ALERTS), R.string.SETTINGS_SPEED_ALERTS,
            		"SettingsSpeedAlertsActivity"));
        }
		
        if (AppSettings.getInstance().navigationEnabled)
        {
            settings_item.addChild(new DrawerMenuItem(context.getString(R.string.SETTINGS_NAVIGATION), R.string.SETTINGS_NAVIGATION,
            		"SettingsNavigationActivity"));
        	
        }
		
        settings_item.addChild(new DrawerMenuItem(context.getString(R.string.SETTINGS_MAP), R.string.SETTINGS_MAP,
        		"SettingsMapActivity"));

        settings_item.addChild(new DrawerMenuItem(context.getString(R.string.SETTINGS_GPS), R.string.SETTINGS_GPS, 
        		"SettingsGPSActivity"));
        
        if (DebugConfig.getInstance(context).isEnabled())
        {
            // Takes a literal title and a fixed number in the place where other entries pass
            // string resource ids, and it is added only while debug config is enabled.
            settings_item.addChild(new DrawerMenuItem("Debug Settings", 61231223,
    		"SettingsDebugActivity"));        	
        }
        menuItems.add(settings_item);
		
        menuItems.add(new DrawerMenuItem(context.getString(R.string.BUTTON_HELP), R.string.BUTTON_HELP,
        		"FaqActivity"));
        
		// Runs last, so extra entries always follow Help at the end of the list.
		appendExtraItems();
		
		return DrawerMenu.menuItems;
	}
	
	/**
	 * Appends the extra items, if any, to the menu items.
	 */
	private static void appendExtraItems()
	{
		if (DrawerMenu.extraItems != null) {
			
			// Only creates a list when none exists; buildMenu has always assigned one before this
			// point.
			if (DrawerMenu.menuItems == null) {
				DrawerMenu.menuItems = new ArrayList<DrawerMenuItem>();
			}
			Iterator iter = DrawerMenu.extraItems.iterator();
			while (iter.hasNext()) {
				MenuEntry entry = (MenuEntry) iter.next();
				DrawerMenuItem item = new DrawerMenuItem(entry);
				DrawerMenu.menuItems.add(item);
			}
		}
	}
	
	
	/**
	 * Check if the drawer should be shown for the specified activity. 
	 * Will return FALSE under certain circumstances.
	 * 
	 * @param activity
	 * @return True if the drawer should be shown, otherwise false.
	 */
	public static boolean shouldShowDrawer(final Class activity)
	{
		// If reading the navigation state throws, the catch block falls back to the exclusion
		// check alone, so the drawer is still shown for activities that are not excluded.
		try {
			// While guidance runs, no activity shows the drawer.
			if (AppContext.getInstance().navigationState.isNavigating()) {
				return false;
			}
			if (DrawerMenu.excludedActivities.containsKey(activity)) {
				return false;
			}
		} catch (RuntimeException ex) {
			if (DrawerMenu.excludedActivities.containsKey(activity)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Stores the reference as given; a null value means no extra entries, and the change takes
	 * effect at the next buildMenu.
	 */
	public static void setExtraItems(final List items)
	{
		DrawerMenu.extraItems = items;
	}
	
}
