/*
 * Feeds a ListView with the subcategories of one Category. An extra "all" row comes first. Row 0
 * maps to the category's all-category and rows from 1 on map to the subcategory array shifted by
 * one. Each row is built from a single layout whose image and text views are kept in a ViewHolder
 * on the view's tag.
 */
package se.pridatra.android.client.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.android.client.util.ViewHolder;
import se.pridatra.route.Category;

final class LevelAdapter extends BaseAdapter
{
	//-----------------------------------------------------------------------------
	// Constructors -------------------------------------------------------------
	//-----------------------------------------------------------------------------
	
	public LevelAdapter(Context context, Category category)
	{
		// subCategories may be null; getCount then still reports the single "all" row.
		this.children = category.subCategories;
		this.allItem = category.getAllCategory();
		this.inflater = LayoutInflater.from(context);
	}
	
	
	
	//-----------------------------------------------------------------------------
	// Public methods --------------------------------------------------------
	//-----------------------------------------------------------------------------
	
	public final int getCount()
	{
		// The count is one more than the number of children: 3 subcategories give 4 rows, 0 or
		// null give 1.
		int count = (children != null ? children.length : 0);
		count++;
		
		return count;
	}
	
	
	public final Object getItem(int position)
	{
		Object result = null;
		
		if(position == 0) {
			result = allItem;
		}
		else {
			// Row 3 maps to children[2], because row 0 is taken by the "all" item.
			result = children[position - 1];
		}
		
		return result;
	}
	
	
	public final long getItemId(int position)
	{
		// Ids are plain positions, since the rows have no ids of their own.
		return position;
	}
	
	
	public final View getView(int position, View view, ViewGroup parent)
	{
		ViewHolder holder;
		
		if(view == null) {
			// Only one row layout exists, so every recycled view already carries a
			// ViewHolder.
			view = inflater.inflate(R.layout.composite_list_item_level_2_with_icon, null);
			
			holder = new ViewHolder();
			holder.image1 = (ImageView)view.findViewById(R.id.image1);
			holder.text1 = (TextView)view.findViewById(R.id.text1);
			
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder)view.getTag();
		}
		
		final Category category = (Category)getItem(position);
		
		if(position == 0) {
			// The "all" row uses a fixed search icon. Other rows expect the category icon to be a
			// RecyclableBitmap.
			holder.image1.setImageResource(R.drawable.search_all);
		}
		else {
			holder.image1.setImageBitmap(((RecyclableBitmap)category.getIcon()).getBitmap());
		}
		
		// The label is chosen by identity with the all-item, so only that exact object gets the
		// generic "all" text.
		if(category == allItem) {
			holder.text1.setText(R.string.GENERAL_ALL);
		}
		else {
			holder.text1.setText(category.toString());
		}
		
		return view;
	}
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------
	
	private Category[] children;
	private Category allItem;
	
	private LayoutInflater inflater;
}
