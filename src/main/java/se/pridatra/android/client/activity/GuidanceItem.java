/*
 * Presents one guidance entry as a composite list row whose title is the name given at
 * construction.
 */
package se.pridatra.android.client.activity;

import se.pridatra.android.client.util.CompositeItem;

final class GuidanceItem extends CompositeItem
{
	//---------------------------------------------------------------------------
	// Constructors & Destructor ------------------------------------------------
	//---------------------------------------------------------------------------
	
	public GuidanceItem(BaseActivity activity, String name)
	{
		super();

		this.activity = activity;
		this.name = name;
	}
	
	
	
	//---------------------------------------------------------------------------
	// Public methods -----------------------------------------------------------
	//---------------------------------------------------------------------------

	public String getTitle() {
		// The title is the stored name with no lookup or formatting.
		return name;
	}
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	private String name;
	final BaseActivity activity;
}
