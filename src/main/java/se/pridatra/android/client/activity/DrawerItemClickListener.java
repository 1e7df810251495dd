/*
 * Reacts to taps on rows of the navigation drawer. A row with children toggles its child list open
 * or shut with a 250 ms animation and a swapped arrow icon. It keeps the drawer open. A leaf row
 * is dispatched on its adapter id. Ids 1, 2, 3 and 11 run the row's MenuEntry service action,
 * asking for confirmation first when the entry carries a confirm message. Other ids are string
 * resource ids that pick an activity to open. For every leaf tap the drawer is closed first, and
 * only then is any built intent started.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.animation.ExpandCollapseAnimation;
import se.pridatra.android.client.drawer.DrawerItem;
import se.pridatra.android.client.drawer.ItemViewHolder;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.route.Destination;
import se.pridatra.route.MenuEntry;

public final class DrawerItemClickListener implements AdapterView.OnItemClickListener
{
	//---------------------------------------------------------------------------
	// Public methods -----------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public DrawerItemClickListener(BaseActivity activity)
	{
		this.activity = activity;
	}
	
	@Override
	public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
	{
		// The tapped row's model comes from the adapter, not from the view, so it stays right when
		// the row view is recycled.
		final DrawerItem item = (DrawerItem)parent.getAdapter().getItem(position);	

		if(item.hasChildren())
		{
			// The tag is expected to be the ItemViewHolder set when the parent row was inflated;
			// it gives the arrow and the nested child list.
			final ItemViewHolder itemHolder = (ItemViewHolder)view.getTag();
			
			final ListView childList = itemHolder.childList;
			
			// When the item is collapsed, the arrow points down and the animation is built with 0;
			// when it is expanded, the arrow points right and the animation is built with 1.
			if(!item.expanded) {
				itemHolder.arrow.setImageResource(R.drawable.drawer_expand_arrow_down_dic);
				final ExpandCollapseAnimation animation = new ExpandCollapseAnimation(childList, 0);
				animation.setDuration(250);
				childList.startAnimation(animation);
			}
			else {
				itemHolder.arrow.setImageResource(R.drawable.drawer_expand_arrow_right_dic);
				final ExpandCollapseAnimation animation = new ExpandCollapseAnimation(childList, 1);
				animation.setDuration(250);
				childList.startAnimation(animation);
			}
			
			// The flag is flipped only after the animation starts, so the next tap takes the other
			// branch. It lives on the DrawerItem rather than on the row view.
			item.expanded = !item.expanded;
		}
		else
		{
			// Stays null when no activity should open: for service actions, for ids matching no
			// case, and when the target activity is already on screen.
			Intent intent = null;
			
			// The id is narrowed to int so it can be matched against the fixed service ids and the
			// R.string constants below.
			switch ((int)id) {
				case 1:
				case 2:
				case 3:
				case 11: {
					// For these ids the row's tag must hold a MenuEntry.
					final MenuEntry entry = (MenuEntry)item.getTag();
					
					// With a confirm message, the action waits for the dialog's confirm button;
					// the cancel button only dismisses. Without one, the action runs at once.
					if(entry.confirmMessage != null) {
						final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
							@Override
							public final void onClick(final DialogInterface dialog, final int which) {
								dialog.dismiss();
							}
						};
						activity.showTwoButtonDialog
							(
								entry.confirmTitle,
								entry.confirmMessage,
								entry.confirmButton,
								new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(final DialogInterface dialog, final int which) {
										activity.performServiceAction(entry);
									}
								},
								entry.cancelButton,
								dismissListener
							);
					}
					else {
						activity.performServiceAction(entry);
					}
				}
				break;
				
				case R.string.BUTTON_FIND_PLACES:
					intent = IntentReceivers.startActivityWithReceivers(activity, FindPlacesActivity.class);
					break;
					
				case R.string.BUTTON_FAVOURITES:
					// This check, repeated in each case below, stops a tap on the current screen
					// from opening a second copy; intent stays null and only the drawer closes.
					if(!(activity instanceof FavouritesActivity)) {
						intent = IntentReceivers.startActivityWithReceivers(activity, FavouritesActivity.class);
					}
					break;
					
				case R.string.BUTTON_MAP:
					if(!(activity instanceof ShowMapActivity)) {
						intent = IntentReceivers.startActivityWithReceivers(activity, ShowMapActivity.class);
					}
					break;
					
				case R.string.BUTTON_SETTINGS:
					if(!(activity instanceof SettingsActivity)) {
						intent = IntentReceivers.startActivityWithReceivers(activity, SettingsActivity.class);
					}
					break;
					
				case R.string.BUTTON_HELP:
					if(!(activity instanceof FaqActivity)) {
						intent = IntentReceivers.startActivityWithReceivers(activity, FaqActivity.class);
					}
					break;
					
				case R.string.BUTTON_PUBLIC_TRANSPORT:
					if(!(activity instanceof PublicTransportFindActivity)) {
						intent = IntentReceivers.startActivityWithReceivers(activity, PublicTransportFindActivity.class);
						// Both trip ends go through ObjectRegistry and the extras carry what
						// register returns. The start end is registered as null. The end is a new
						// Destination named with a prompt text.
						intent.putExtra("fromDestinationId", ObjectRegistry.register(null));
						final Destination toDestination = new Destination();
						toDestination.setName(activity.getString(R.string.PUBLIC_TRANSPORT_PLEASE_SELECT_A_DESTINATION));
						intent.putExtra("toDestinationId", ObjectRegistry.register(toDestination));
					}
					break;
					
				case R.string.MY_TRIPS:
					if(!(activity instanceof MyTripsActivity)) {
						intent = IntentReceivers.startActivityWithReceivers(activity, MyTripsActivity.class);
					}
					break;
					
				case R.string.HYBRID_SETTINGS_TITLE:
					if(!(activity instanceof MyMapsActivity)) {
						intent = IntentReceivers.startActivityWithReceivers(activity, MyMapsActivity.class);
					}
					break;
					
				case R.string.MOBILE_SHOP_MY_WISEPILOT:
					if(!(activity instanceof MyWisepilotActivity)) {
						// Billing state is reset before either shop screen opens.
						BillingManager.getInstance().reset();
						intent = IntentReceivers.startActivityWithReceivers(activity, MyWisepilotActivity.class);
					}
					break;
					
				case R.string.MOBILE_SHOP_MY_SHOP:
					if(!(activity instanceof ShopActivity)) {
						BillingManager.getInstance().reset();
						intent = IntentReceivers.startActivityWithReceivers(activity, ShopActivity.class);
						
						// Flurry starts a timed event here; it runs from this tap until the event
						// is ended.
						FlurryAgent.logEvent("Time to open shop", true);
					}
					break;
			}
			
			// Hide the drawer
			if((activity.slidingMenu != null) && activity.slidingMenu.isMenuShowing()) {
				// The drawer is closed on every leaf tap whenever it is showing. On the map screen
				// showContent is called with false, elsewhere with no argument.
				if(activity instanceof ShowMapActivity) {
					activity.slidingMenu.showContent(false);
				}
				else {
					activity.slidingMenu.showContent();
				}
			}
			
			if(intent != null) {
				// CLEAR_TOP makes an existing instance of the target in the task come forward and
				// finishes the activities above it, instead of stacking a duplicate. The result is
				// requested with code 0.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				activity.startActivityForResult(intent, 0);
			}
		}
	}
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	final BaseActivity activity;
}
