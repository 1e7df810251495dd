/*
 * Presents a folder row in the favourites list. The row is either numeric, built from a type and
 * count, or named, built from a folder name. A numeric type picks the localized title, the
 * subtitle wording and the folder icon; named folders use type 0 and show their own name. For type
 * 4 the subtitle and icon also read the unread count from PurchaseController each time they are
 * built. bindViewHolder handles selection the same way FavouritesItem does. It also dims type 3
 * rows and makes them clickable while the activity is in edit mode. Equality looks only at
 * folderName.
 */
package se.pridatra.android.client.activity;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.sound.ResourceProvider;
import se.pridatra.android.client.util.CompositeItem;
import se.pridatra.android.client.util.MemoryDebugLogger;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.android.client.util.device.DeviceInfo;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.logging.Logger;
import se.pridatra.map.TextUtil;

public final class FolderItem extends CompositeItem
{
	//---------------------------------------------------------------------------
	// Public methods -----------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public FolderItem(FavouritesActivity activity, int type, int count)
	{
		super();
		
		this.activity = activity;
		this.type = type;
		this.count = count;
	}

	public FolderItem(FavouritesActivity activity, String folderName)
	{
		super();
		
		this.activity = activity;
		
		this.folderName = folderName;
		this.count = 1;
		
		if(folderName.equals("@@received")) {
			type = 4;
		}
	}
	
	public String getTitle() 
	{
		// Type 0 shows the folder name. Types 1 to 5 show fixed localized titles. Any other type
		// falls back to folderName, which is null for the numeric constructor.
		switch(type) {
			case 0:
				return folderName;
				
			case 4:
				return TextUtil.getText(655);
				
			case 3:
				return TextUtil.getText(657);
			
			case 2:
				return TextUtil.getText(654);
			
			case 1:
				return TextUtil.getText(653);
				
			case 5:
				return TextUtil.getText(1023);
		}
		
		return folderName;
	}
	
	public String getSubtitle()
	{
		switch(type) {
			// Unread messages replace the count text: 1 unread gives the singular text, and 3
			// unread gives message 120 formatted with "3". With 0 unread, control drops into case
			// 0 below.
			case 4: {
				final int unread = PurchaseController.getInstance().getUnreadCount();
				
				if(unread == 1) {
					return TextUtil.getText(119);
				}
				else if(unread > 0) {
					return TextUtil.formatMessage(120, Integer.toString(unread));
				}
			}
			// Nothing unread: falls through to the plain item count
			
			case 0: {
				// Only a count of exactly 1 takes the singular text; 0 and counts above 1 go
				// through the plural format, for example "5" for count 5.
				if(count == 1) {
					return TextUtil.getText(659);
				}
				else {
					return TextUtil.formatMessage(660, Integer.toString(count));
				}
			}
			
			case 3: {
				if(count == 1) {
					return TextUtil.getText(661);
				}
				else {
					return TextUtil.formatMessage(662, Integer.toString(count));
				}
			}
			
			case 5: {
				if(count == 1) {
					return TextUtil.getText(1021);
				}
				else {
					return TextUtil.formatMessage(1022, Integer.toString(count));
				}
			}
		}

		// Types 1, 2 and any unlisted type have no subtitle.
		return "";
	}
	
	public void loadImage(final ImageView imageView)
	{
		// A default icon is set first and then replaced by the decoded bitmap at the end of this
		// method.
		imageView.setImageResource(R.drawable.favourites_sic);
		
		Bitmap image = null;
		// The Resources used for decoding come from the platform object held in Logger.Strings,
		// cast to ResourceProvider, not from the activity.
		final ResourceProvider platform = (ResourceProvider)Logger.Strings;
		final Resources rsrc = platform.getResources();
		
		switch(type) {
			// Every type except 3 and 4 takes the plain folder icon.
			default:
				image = BitmapFactory.decodeResource(rsrc, R.drawable.folder_ic);
				break;
				
			case 3:
				image = BitmapFactory.decodeResource(rsrc, R.drawable.folder_search_ic);
				break;
				
			case 4: {
				final int unreadCount = PurchaseController.getInstance().getUnreadCount();
				
				// The received icon switches on any unread count above zero and is chosen again
				// each time the image is loaded.
				if(unreadCount > 0) {
					image = BitmapFactory.decodeResource(rsrc, R.drawable.folder_received_unread_ic);
				}
				else {
					image = BitmapFactory.decodeResource(rsrc, R.drawable.folder_received_ic);
				}
			}
		}
		
		MemoryDebugLogger.init();
		
		imageView.setImageBitmap(image);
	}

	
	@Override
	public int hashCode()
	{
		// The super hash is multiplied by 31, and then the hash of folderName is added, or 0 when
		// the name is null.
		int result = super.hashCode();

		final int prime = 31;
		result = prime * result;
		result += (folderName == null ? 0 : folderName.hashCode());

		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if(obj == null) return false;
		if(this == obj) return true;

		// Only an object of exactly this class can be equal, and then only the folder names are
		// compared, with two null names counting as equal.
		if(getClass() == obj.getClass() ) {
			final FolderItem other = (FolderItem)obj;
			return (folderName == null ? other.folderName == null : folderName.equals(other.folderName));
		}

		return false;
	}
	
	public void setActive(final boolean active)
	{
		selected = active;
	}
	
	
	public void bindViewHolder(final ViewHolder viewHolder)
	{
		// Same swap as in FavouritesItem: a selected row shows the button layout in place of its
		// third text line.
		if(selected) {
			viewHolder.text3.setVisibility(View.GONE);
			viewHolder.buttonLayout.setVisibility(View.VISIBLE);
		}
		else {
			viewHolder.text3.setVisibility(View.VISIBLE);
			viewHolder.buttonLayout.setVisibility(View.GONE);
		}
		
		// The listener is replaced on each bind so that a recycled row reports this item.
		viewHolder.buttonLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.onItemButtonClick(FolderItem.this);
			}
		});
		
		// Type 3 rows are opaque and not clickable outside edit mode, and dimmed to 0.4 and
		// clickable inside it. Other rows are reset to opaque and not clickable, as a recycled
		// row may come from type 3. setAlpha exists only from API 11, hence the Honeycomb check.
		if(!activity.editMode && (type == 3)) {
			if(DeviceInfo.hasHoneycomb) {
				viewHolder.itemView.setAlpha(1.0f);
			}
			
			viewHolder.itemView.setClickable(false);
		}
		
		if(activity.editMode && (type == 3)) {
			if(DeviceInfo.hasHoneycomb) {
				viewHolder.itemView.setAlpha(0.4f);
			}
			
			viewHolder.itemView.setClickable(true);
		}
		
		if(type != 3) {
			if(DeviceInfo.hasHoneycomb) {
				viewHolder.itemView.setAlpha(1.0f);
			}
			
			viewHolder.itemView.setClickable(false);
		}
	}

	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public String folderName = null;
	/**
	 * The type stays 0 for a named folder unless the constructor changed it.
	 */
	public int type = 0;
	public int count = 0;
	
	private boolean selected = false;
	
	final FavouritesActivity activity;
}
