/*
 * Shared base for invite rows. It keeps an icon resource id and a title resource id and turns them
 * into the row's image and text. The action taken when a row is picked is left to subclasses.
 */
package se.pridatra.android.client.activity;

import android.widget.ImageView;

import se.pridatra.android.client.util.CompositeItem;

abstract class InviteItem extends CompositeItem
{
	//---------------------------------------------------------------------------
	// Constructors -------------------------------------------------------------
	//---------------------------------------------------------------------------
	
	public InviteItem(InviteActivity activity, int iconId, int titleId)
	{
		super();
		this.activity = activity;
		this.iconResId = iconId;
		this.titleResId = titleId;
	}

	public final void loadImage(final ImageView imageView)
	{
		imageView.setImageResource(iconResId);
	}
	
	public final String getTitle() 
	{
		// The title is fetched from the activity's resources on every call rather than cached.
		return activity.getString(titleResId);
	}

	/**
	 * Called when the user picks this row; each subclass chooses the action.
	 */
	public abstract void onSelected();
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------

	private int iconResId;
	private int titleResId; 
	
	final InviteActivity activity;
}
