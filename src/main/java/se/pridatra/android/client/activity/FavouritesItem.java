/*
 * Presents one saved Destination as a row in the favourites list, with title, subtitle, detail and
 * icon all taken from the Destination. setActive only records a flag. bindViewHolder reads it
 * later and shows either the third text line or a button layout. A click on that layout is passed
 * back to FavouritesActivity with this item. Binding also resets the row's alpha and clickability,
 * because the same row views are shared with FolderItem.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.ImageView;

import se.pridatra.android.client.util.ActivityUtils;
import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.route.Destination;

public final class FavouritesItem extends CompositeItem
{
	//---------------------------------------------------------------------------
	// Public methods -----------------------------------------------------------
	//---------------------------------------------------------------------------

	public FavouritesItem(FavouritesActivity activity, Destination favourite)
	{
		super();

		this.activity = activity;
		this.favourite = favourite;
	}


	public final Destination getFavourite()
	{
		return favourite;
	}


	public String getTitle() {
		return favourite.toString();
	}

	public String getSubtitle() {
		return favourite.getDescription();
	}

	public String getDetail() {
		return favourite.getDetails();
	}

	public void loadImage(final ImageView imageView)
	{
		// The icon bitmap comes from ActivityUtils for this destination.
		imageView.setImageBitmap(ActivityUtils.getDestinationIcon(favourite).getBitmap());
	}
	
	
	/**
	 * Nothing is redrawn here; the change shows only when the list binds this row again.
	 */
	public void setActive(final boolean active)
	{
		selected = active;
	}
	
	
	public void bindViewHolder(final ViewHolder viewHolder)
	{
		// A selected row trades its third text line for the button layout; an unselected row shows
		// the reverse.
		if(selected) {
			viewHolder.text3.setVisibility(View.GONE);
			viewHolder.buttonLayout.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.text3.setVisibility(View.VISIBLE);
			viewHolder.buttonLayout.setVisibility(View.GONE);
		}
		
		// A new listener is set on every bind, so a recycled row always reports clicks for the
		// item it now shows.
		viewHolder.buttonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onItemButtonClick(FavouritesItem.this);
			}
		});
		
		// A recycled row may come dimmed and clickable from a type 3 FolderItem in edit mode.
		if(DeviceInfo.hasHoneycomb) {
			viewHolder.itemView.setAlpha(1.0f);
		}
		viewHolder.itemView.setClickable(false);
	}
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------

	private Destination favourite;
	final FavouritesActivity activity;
	private boolean selected = false;
}
