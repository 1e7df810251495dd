/*
 * Builds each row of the map popup list from a Destination or a Disruption, reusing the recycled
 * row view when one is given. For each item it picks one of four text containers, sets the icon
 * and two text strings, and attaches click listeners bound to the host Activity. It then shows
 * only the chosen container and writes the texts into that container's text1 and text2 views.
 * Destination rows get an icon action that depends on navigation state and destination type, and a
 * text action that shows destination info.
 */
package se.pridatra.android.client.opengl;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.map.EncodedSet;
import se.pridatra.map.ListItemType;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.AppContext;
import se.pridatra.route.AlertMessage;
import se.pridatra.route.Destination;
import se.pridatra.sound.route.traffic.Disruption;

/**
 * Adapter for popup list
 */
final class ItemListAdapter extends ArrayAdapter {

	final NavigationGLEngine engine;
	
	/**
	 * This is kept apart from the adapter's own context because the click listeners cast it to
	 * Activity, so it must be an Activity instance.
	 */
	final Context hostContext;
	
	ItemListAdapter(NavigationGLEngine engine, Context context, int textViewResourceId, Context hostContext) {
		super(context, R.layout.composite_list_item_map);
		this.engine = engine;
		this.hostContext = hostContext;
	}

	/**
	 * Layout contain the following options 
	 * 1.) 2 lines with large text + small font
	 * 2.) 2 lines with small text + large font
	 * 3.) 2 lines with identical font 
	 * 4.) 1 line only
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		ListItemType item = (ListItemType) getItem(position);

		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(getContext());
			convertView = inflater.inflate(R.layout.composite_list_item_map, parent, false);
		}
		
		View container0 = convertView.findViewById(R.id.largeSmallTextContainer);
		View container1 = convertView.findViewById(R.id.smallLargeTextContainer);
		View container2 = convertView.findViewById(R.id.largeLargeTextContainer);
		View container3 = convertView.findViewById(R.id.singleLineTextContainer);
		
		// The single-line container is the default, a list with exactly one item uses the
		// large-over-small container, and some destination types override the choice below.
		View container = container3;
		if (getCount() == 1) {
			container = container0;
		}
		
		// Both texts start empty, so an item that is neither a Destination nor a Disruption gets
		// blank labels and no new listeners.
		String text1 = "", text2 = "";
		
		View icon = convertView.findViewById(R.id.listIconWrapper);
		View textWrapper = convertView.findViewById(R.id.listTextWrapper);
		
		ImageView iconImageView = (ImageView) convertView.findViewById(R.id.listIcon); 
		
		if (item instanceof Destination) {
			ItemAction action = null;
			Destination destination = (Destination) item;
			EncodedSet encoded = destination.getEncodedSet();
			text1 = destination.toString();
			text2 = destination.getAddress();
			iconImageView.setImageDrawable(iconImageView.getResources().getDrawable(R.drawable.navigate_icon));
			// By default the icon action adds a stop while navigating and calculates a route
			// otherwise.
			action = AppContext.getInstance().navigationState.isNavigating() ? ItemAction.ADD_STOP : ItemAction.CALCULATE_ROUTE;
			// With an encoded set, only an AlertMessage of kind 1 changes the row: its bitmap
			// replaces the icon and the action becomes NONE. Any destination with an encoded set
			// skips the type switch below.
			if (encoded != null) {
				if (destination instanceof AlertMessage && ((AlertMessage) destination).kind == 1) {
					iconImageView.setImageBitmap(((RecyclableBitmap) encoded.bitmap).getBitmap());
					action = ItemAction.NONE;
				}
			} else {
				switch (destination.type) {
					case 3:
						break;
					case 4:
					case 6:
						text2 = destination.getAddress();
						break;
					case 5:
						break;
					// For type 9, a position already saved as a favourite keeps the default row.
					// Otherwise the row offers to save a favourite with the disabled favourite
					// icon, showing the near-you text and the address when destination.route is
					// set, or the getting-address text when it is not.
					case 9: { 
						if (PurchaseController.getInstance().isFavourite(destination.position)) {
							break;
						}
						else if (destination.route != null) {
							text1 = getContext().getString(R.string.GENERAL_YOU_ARE_NEAR);
							text2 = destination.getAddress();
						} else {
							text1 = getContext().getString(R.string.PROGRESSPOPUP_GETTING_ADDRESS);
						}
						container = container1;
						action = ItemAction.SAVE_FAVOURITE;
						iconImageView.setImageDrawable(iconImageView.getResources().getDrawable(R.drawable.favourite_map_disabled));
						break;
					}
					// When route is set, type 10 always uses the large-large container. The
					// address lines are split on newline, and one leading '(' and one trailing ')'
					// are stripped from each line used; for example, "(Main St)\n(Town)" gives
					// text1 "Main St" and text2 "Town".
					case 10: {
						if (destination.route != null) {
							container = container2;
							String parsedAddress = destination.route.getAddressLines();
							String[] addressParts = parsedAddress.split("\n");
							if (addressParts.length > 1) {
								text1 = addressParts[0].replaceAll("^\\(", "").replaceAll("\\)$", "");
								text2 = addressParts[1].replaceAll("^\\(", "").replaceAll("\\)$", "");
							} else if (addressParts.length > 0) {
								text1 = addressParts[0].replaceAll("^\\(", "").replaceAll("\\)$", "");
								text2 = null;
							} else {
								text1 = getContext().getString(R.string.GENERAL_MAP_POSITION);
								text2 = null;
							}
						} else {
							text1 = getContext().getString(R.string.PROGRESSPOPUP_GETTING_ADDRESS);
							text2 = null;
						}
						break;
					}
				}
			}
			if (action != null) {
				icon.setOnClickListener(new ItemClickListener((Activity) hostContext, destination, action));
			}
			// In view mode 11 the icon button and its separator are hidden, so only the text
			// action can be reached.
			if (engine.viewMode == 11) {
				icon.setVisibility(View.GONE);
				convertView.findViewById(R.id.separator).setVisibility(View.GONE);
			}
			textWrapper.setOnClickListener(new ItemClickListener((Activity) hostContext, destination, ItemAction.SHOW_DEST_INFO));
		} else if (item instanceof Disruption) {
			Disruption disruption = (Disruption) item;
			text1 = disruption.toString();
			text2 = disruption.description;
			iconImageView.setImageDrawable(iconImageView.getResources().getDrawable(ActivityUtils.getIconResource(disruption)));
			ItemClickListener listener = new ItemClickListener((Activity) hostContext, disruption);
			icon.setOnClickListener(listener);
			textWrapper.setOnClickListener(listener);
		}
			
		// Exactly one container is made visible, which also resets any visibility left over on a
		// recycled row.
		container1.setVisibility(container == container1 ? View.VISIBLE : View.GONE);
		container0.setVisibility(container == container0 ? View.VISIBLE : View.GONE);
		container2.setVisibility(container == container2 ? View.VISIBLE : View.GONE);
		container3.setVisibility(container == container3 ? View.VISIBLE : View.GONE);
		
		// The labels are looked up inside the chosen container, so each layout variant has its own
		// text1 and text2. A missing view is skipped, and a null text2 leaves the second line
		// empty.
		TextView label1 = (TextView) container.findViewById(R.id.text1);
		TextView label2 = (TextView) container.findViewById(R.id.text2);
		if (label1 != null) {
			label1.setText(text1);
		}
		if (label2 != null) {
			label2.setText(text2);
		}
		
		return convertView;
	}
}
