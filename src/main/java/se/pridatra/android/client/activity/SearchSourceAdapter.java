/*
 * Lists the places a search can start from. Five fixed source rows come first. When the chosen
 * mode has saved searches, a header row follows at index categoryIndex and then one row per saved
 * search label. Row views come in two kinds, plain rows and the header, and a view is rebuilt when
 * a recycled one is of the wrong kind. getOldResult turns a row position back into the saved
 * Destination.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.sound.AppSettings;
import se.pridatra.route.Destination;

final class SearchSourceAdapter extends BaseAdapter
{
	//-----------------------------------------------------------------------------
	// Constructors -------------------------------------------------------------
	//-----------------------------------------------------------------------------
	
	public SearchSourceAdapter(Context context, int mode)
	{
		super();
		
		this.context = context;
		this.mode = mode;
		this.inflater = LayoutInflater.from(context);
		this.baseItems = new ArrayList<String>();

		// The five base rows always fill positions 0 to 4, in this order.
		baseItems.add(context.getString(R.string.GENERAL_MY_CURRENT_LOCATION));
		baseItems.add(context.getString(R.string.BUTTON_ADDRESS));
		baseItems.add(context.getString(R.string.BUTTON_PERSON));
		baseItems.add(context.getString(R.string.BUTTON_COMPANY));
		baseItems.add(context.getString(R.string.BUTTON_FAVOURITES));
		
		// categoryIndex is 5, the spot right after the base rows where the header goes; without
		// saved searches that position is past the end of the list.
		categoryIndex = baseItems.size();
		
		buildItems();
	}
	
	private void buildItems()
	{
		// The item list starts from a copy of the base rows so that the saved searches are
		// appended without touching baseItems.
		this.items = new ArrayList<String>(baseItems);
		
		// Mode 1 uses the saved "from" searches and mode 2 the saved "to" searches. Any other mode
		// leaves oldResults unset, so the list shows only the base rows.
		switch(mode) {
			case 1:
				oldResults = AppSettings.getInstance().oldFromSearches;
				break;
			
			case 2:
				oldResults = AppSettings.getInstance().oldToSearches;
				break;
		}

		// The header row is added only when there is at least one saved search, and then each
		// saved search label follows in Vector order.
		if((oldResults != null) && (oldResults.size() > 0)) {
			items.add(context.getString(R.string.FAVOURITES_OLD_SEARCH_RESULTS));

			final Enumeration elements = oldResults.elements();

			while(elements.hasMoreElements()) {
				final Destination old = (Destination)elements.nextElement();
				items.add(old.getLabel());
			}

			hasOldResults = true;
		}
		else {
			hasOldResults = false;
		}
	}
	
	
	
	//-----------------------------------------------------------------------------
	// Public methods --------------------------------------------------------
	//-----------------------------------------------------------------------------
	
	public final boolean areAllItemsEnabled()
	{
		return false;
	}
	
	
	public final boolean isEnabled(int position)
	{
		// Only the header row is disabled, so it cannot be tapped.
		return (position != categoryIndex);
	}
	
	
	public final int getCount()
	{
		return items.size();
	}

	public final Object getItem(int position)
	{
		return items.get(position);
	}
	
	
	public final Destination getOldResult(int position)
	{
		Destination result = null;
		
		if(oldResults.size() > 0) {
			// Saved searches start one after the header: with categoryIndex 5, position 6 maps to
			// index 0 and position 8 to index 2.
			final int index = position - (categoryIndex + 1);
			result = (Destination)oldResults.get(index);
		}
		
		return result;
	}
	
	
	public final long getItemId(int position)
	{
		return position;
	}
	
	
	public final View getView(int position, View view, ViewGroup parent)
	{
		if(view == null) {
			if(position != categoryIndex) {
				view = newRowView();
			}
			else {
				view = newCategoryView();
			}
		}
		else if(hasOldResults) {
			final SearchSourceHolder holder = (SearchSourceHolder)view.getTag();
			
			if((position != categoryIndex) && holder.isCategory) {
				view = newRowView();
			}
			else if((position == categoryIndex) && !holder.isCategory) {
				view = newCategoryView();
			}
		}
		
		final SearchSourceHolder holder = (SearchSourceHolder)view.getTag();
		
		if(!holder.isCategory) {
			// The arrow shows on positions 1 to 4. Position 0 and the saved-search rows after the
			// header keep it hidden; the header has no arrow at all.
			if((position != 0) && !(position > categoryIndex)) {
				holder.arrow.setVisibility(View.VISIBLE);
			}
			else {
				holder.arrow.setVisibility(View.INVISIBLE);
			}
		}
		holder.text.setText((String)getItem(position));
		
		return view;
	}
	

	private View newRowView()
	{
		final View view = inflater.inflate(R.layout.composite_list_item_level_2_with_arrow_no_icon, null);

		final SearchSourceHolder holder = new SearchSourceHolder();
		
		holder.text = (TextView)view.findViewById(R.id.text1);
		holder.arrow = (ImageView)view.findViewById(R.id.arrow1);
		
		view.setTag(holder);
		
		return view;
	}
	

	private View newCategoryView()
	{
		final View view = inflater.inflate(R.layout.composite_list_category_1, null);

		final SearchSourceHolder holder = new SearchSourceHolder();
		// The header layout uses the platform text1 id, unlike the row layout's own text1.
		holder.text = (TextView)view.findViewById(android.R.id.text1);
		holder.isCategory = true;
		
		view.setTag(holder);
		
		return view;
	}
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	private Context context;
	private LayoutInflater inflater;
	private ArrayList baseItems;
	private ArrayList items;
	private Vector oldResults;
	private int mode;
	private boolean hasOldResults;
	private int categoryIndex;
}
