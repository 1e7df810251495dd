/*
 * Handles a tap on a suggestion in an auto-complete drop-down. It closes the drop-down on the
 * owner's text view and tells the owner's host that a suggestion was chosen. It then clears focus
 * from the tapped view.
 */
package se.pridatra.android.client.activity;

import android.view.View;
import android.widget.AdapterView;

final class SuggestionClickListener implements AdapterView.OnItemClickListener
{
	//---------------------------------------------------------------------------
	// Constructors & Destructor --------------------------------------------------
	//---------------------------------------------------------------------------
	
	SuggestionClickListener(AutoCompleteHelper owner, FindGeneralActivity activity)
	{
		super();
		this.owner = owner;
		this.activity = activity;
	}
	
	
	
	//---------------------------------------------------------------------------
	// Public methods -------------------------------------------------------------
	//---------------------------------------------------------------------------
	
	@Override
	public final void onItemClick(final AdapterView parent, final View view, final int pos, final long id)
	{
		// The drop-down is closed before the host is told, so the list is already gone when
		// onSuggestionSelected runs.
		owner.textView.dismissDropDown();
		
		owner.host.onSuggestionSelected();
		
		// The tapped view can be null, so it is checked before focus is cleared.
		if(view != null) {
			view.clearFocus();
		}
	}
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	final AutoCompleteHelper owner;
	final FindGeneralActivity activity;
}
