/*
 * Presents one entry of the find menu with a fixed label and id. Its icon is looked up at runtime
 * by drawable name. When a drawable with "_selected" added to that name exists, the row gets a
 * state drawable that uses it while pressed or focused. getId returns the caller-given id, so the
 * find screen can tell rows apart.
 */
package se.pridatra.android.client.activity;

import android.graphics.drawable.StateListDrawable;
import android.widget.ImageView;

import se.pridatra.android.client.util.CompositeItem;

public final class FindItem extends CompositeItem
{
	//---------------------------------------------------------------------------
	// Public methods --------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public FindItem(FindActivity activity, String iconName, String label, long id)
	{
		super();
		this.activity = activity;
		this.label = label;
		this.iconName = iconName;
		this.itemId = id;
	}

	public String getTitle() 
	{
		return label;
	}

	public void loadImage(final ImageView imageView)
	{
		// getIdentifier looks the drawable up by name in the app package and returns 0 when no
		// drawable has that name.
		final int resId = activity.getResources().getIdentifier(iconName, "drawable", activity.getApplicationContext().getPackageName());
		final int resIdSelected = activity.getResources().getIdentifier(iconName + "_selected", "drawable", activity.getApplicationContext().getPackageName());
		
		// The state list is built only when the "_selected" variant exists. Its entries are tried
		// in order and the first match wins, so the empty state set goes last as the catch-all for
		// the normal look.
		if(resIdSelected != 0) {
			final StateListDrawable stateImage = new StateListDrawable();
			stateImage.addState(new int[]{ android.R.attr.state_pressed }, activity.getResources().getDrawable(resIdSelected));
			stateImage.addState(new int[]{ android.R.attr.state_focused }, activity.getResources().getDrawable(resIdSelected));
		    stateImage.addState(new int[0], activity.getResources().getDrawable(resId));
			
			imageView.setImageDrawable(stateImage);
		}
		else {
			// Without a selected variant the plain drawable is set directly, with no pressed
			// feedback.
			imageView.setImageResource(resId);
		}
	}
	
	public long getId() {
		return itemId;
	}
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	String label = null;
	String iconName;
	/**
	 * The id starts at -1; each constructor call overwrites it with the given id.
	 */
	long itemId = -1;
	final FindActivity activity;
}
