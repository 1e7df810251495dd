package se.pridatra.android.client.drawer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.CompositeItem;

/**
 * Adapter for the items that will be displayed inside the drawer.
 */
public final class DrawerAdapter extends BaseAdapter
{
	
	/** Selectable items. */
	private List						items;
	
	/** Layout for the root items. */
	private int							layoutResId;
	
	/** Selected item. */
	private int							selectedIndex		= -1;
	
	/** Selected child item. */
	private int							selectedChildIndex	= -1;
	
	/** Application context. */
	private Context						context;
	
	/** Inflater cache. */
	private LayoutInflater				inflater;
	
	/** Click event handler. */
	private AdapterView.OnItemClickListener	itemClickListener;
	
	
	/**
	 * Default constructor. Sets the item layout and click event handler.
	 * 
	 * @param context
	 *            Application context
	 * @param markedItem
	 *            Not used.
	 * @param itemClickListener
	 *            Click event handler for child items.
	 */
	public DrawerAdapter(final Context context, final int markedItem, final AdapterView.OnItemClickListener itemClickListener)
	{
		super();
		
		this.context = context;
		this.inflater = LayoutInflater.from(context);
		// Every root row uses this layout, so it must hold all the ids looked up in getView.
		this.layoutResId = R.layout.composite_menu_item;
		this.itemClickListener = itemClickListener;
		
		// getCount and getItemId read without the adapter lock and rely on the list's own locking.
		this.items = Collections.synchronizedList(new ArrayList());
	}
	
	
	/**
	 * Use -1 for no selection. childIndex is applied only when the row at index has children. This
	 * does not refresh the views by itself.
	 */
	public final void setSelection(final int index, final int childIndex)
	{
		this.selectedIndex = index;
		this.selectedChildIndex = childIndex;
	}
	
	
	/**
	 * Adds a new item.
	 * 
	 * @param item
	 */
	public final synchronized void addItem(final DrawerItem item)
	{
		this.items.add(item);
	}
	
	
	@Override
	public final int getCount()
	{
		return this.items.size();
	}
	
	
	/**
	 * Returns an item.
	 * 
	 * @param position
	 * @return
	 */
	private synchronized DrawerItem getEntry(final int position)
	{
		return (DrawerItem) this.items.get(position);
	}
	
	
	@Override
	public final Object getItem(final int position)
	{
		return getEntry(position);
	}
	
	
	@Override
	public final long getItemId(final int position)
	{
		// Falls back to the position when the slot holds null.
		DrawerItem item = (DrawerItem) this.items.get(position);
		return (item != null) ? item.getId() : position;
	}
	
	
	@Override
	public final View getView(final int position, final View item_view, final ViewGroup parent)
	{
		// Setup the view
		DrawerItem item = getEntry(position);
		ItemViewHolder holder;
		View return_view;
		
		// A recycled view keeps the holder in its tag. Everything set below must be set on both
		// sides of each branch, because the view may still show another row's state.
		if (item_view == null) {
			return_view = this.inflater.inflate(this.layoutResId, null);
			
			// Creates a ViewHolder and stores references to the child views
			// We can then get these views later on and there will be no need to look them up again with findViewById
			holder = new ItemViewHolder();
			holder.icon = (ImageView) return_view.findViewById(R.id.image1);
			holder.shopIcon = (ImageView) return_view.findViewById(R.id.image2);
			holder.arrow = (ImageView) return_view.findViewById(R.id.arrow1);
			holder.label = (TextView) return_view.findViewById(R.id.text1);
			holder.childList = (ListView) return_view.findViewById(R.id.childLayout);
			
			return_view.setTag(holder);
		}
		else {
			return_view = item_view;
			holder = (ItemViewHolder) return_view.getTag();
		}
		
		boolean marked = false;
		// A selected leaf shows the marker. A selected group is expanded through the item's own
		// flag, so it stays expanded after the selection moves.
		if (position == this.selectedIndex) {
			if (!item.hasChildren()) {
				return_view.findViewById(R.id.selection_marker).setVisibility(View.VISIBLE);
			}
			else {
				return_view.findViewById(R.id.selection_marker).setVisibility(View.INVISIBLE);
				// Expand the group
				item.expanded = true;
			}
			
			// Toggle the mark
			marked = true;
		}
		else {
			return_view.findViewById(R.id.selection_marker).setVisibility(View.INVISIBLE);
		}
		
		
		// Show or hide the child items
		if (!item.expanded) {
			holder.childList.setVisibility(View.GONE);
		}
		else {
			holder.childList.setVisibility(View.VISIBLE);
		}
		
		// Groups show an arrow that reflects the expanded state and use a narrower padding.
		if (item.hasChildren()) {
			holder.arrow.setVisibility(View.VISIBLE);
			// Update the arrow
			if (item.expanded) {
				holder.arrow.setImageResource(R.drawable.drawer_expand_arrow_down_dic);
			}
			else {
				holder.arrow.setImageResource(R.drawable.drawer_expand_arrow_right_dic);
			}
			
			// Make the layout a bit more compact
			return_view.findViewById(R.id.menuContent).setPadding(this.context.getResources().getDimensionPixelSize(
							R.dimen.drawer_padding_left_2), this.context.getResources().getDimensionPixelSize(
							R.dimen.list_item_padding_1_vert), this.context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_horz),
							this.context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert));
			return_view.findViewById(R.id.text1).setPadding(
							this.context.getResources().getDimensionPixelSize(R.dimen.drawer_arrow_padding_2), 0, 0, 0);
			
			
			// Get the child items
			List child_items = item.getChildren();
			
			// A fresh child adapter is built on every getView call for a group.
			CompositeAdapter adapter = new CompositeAdapter(this.context, R.layout.composite_menu_child_item);
			adapter.setStableIds(true);
			// Only the selected group marks a child, so other groups show none marked.
			if (marked) {
				adapter.setMarkedPosition(this.selectedChildIndex);
			}
			
			CompositeItem child;
			Iterator child_iter = child_items.iterator();
			while (child_iter.hasNext()) {
				child = (CompositeItem) child_iter.next();
				adapter.add(child);
			}
			// Apply child items, view holder and click listener
			holder.childList.setAdapter(adapter);
			holder.childList.setOnItemClickListener(this.itemClickListener);
			
			// Calculate the needed item height for a child item
			// Set the height of the list view so that all items are visible
			
			int width_spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
			// A list nested in a list row does not size to its content, so its height is set
			// explicitly. The height is the child count times one child row's height plus one
			// divider; for example, 3 rows of 48 px and a 1 px divider give 145 px.
			int height_spec = View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY);
			int total_height = 0;
			
			int count = holder.childList.getAdapter().getCount();
			holder.childList.measure(height_spec, width_spec);
			
			// Measures a separately inflated child row, which assumes all child rows have the same
			// height.
			View tmp_view = this.inflater.inflate(R.layout.composite_menu_child_item, null);
			tmp_view.measure(height_spec, width_spec);
			
			int divider_height = this.context.getResources().getDimensionPixelSize(R.dimen.drawer_menu_list_divider);
			total_height = (count * tmp_view.getMeasuredHeight()) + divider_height;
			
			// Set height of the list
			holder.childList.getLayoutParams().height = total_height;
		}
		else {
			return_view.findViewById(R.id.menuContent).setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.drawer_padding_left),
							this.context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert),
							this.context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_horz),
							this.context.getResources().getDimensionPixelSize(R.dimen.list_item_padding_1_vert));
			return_view.findViewById(R.id.text1).setPadding(this.context.getResources().getDimensionPixelSize(R.dimen.drawer_arrow_padding), 0, 0,
							0);
			
			// A selectable leaf keeps the arrow's space so its text lines up; otherwise the space
			// is removed.
			if (item.isSelectable()) {
				holder.arrow.setVisibility(View.INVISIBLE);
			}
			else {
				holder.arrow.setVisibility(View.GONE);
			}
		}
		
		if (holder.icon != null) {
			item.bindIcon(holder.icon);
		}
		
		String title = item.getTitle();
		
		if (holder.label != null) {
			// A null title becomes empty so a recycled view does not keep old text.
			holder.label.setText((title != null) ? title : "");
		}
		
		// The shop entry gets its own background and icon
		if (item.getId() == 2131100734L) {
			return_view.findViewById(R.id.menuItem).setBackgroundResource(R.drawable.composite_list_menu_item_shop_background);
			if (holder.shopIcon != null) {
				holder.shopIcon.setVisibility(View.VISIBLE);
			}
		}
		else {
			// Reset on every other row because the view may have been recycled from the shop row.
			return_view.findViewById(R.id.menuItem).setBackgroundResource(R.drawable.composite_list_menu_item_background);
			if (holder.shopIcon != null) {
				holder.shopIcon.setVisibility(View.GONE);
			}
		}
		
		return return_view;
	}
	
	
	@Override
	public final boolean equals(final Object object)
	{
		// The instanceof check alone already rejects null.
		if (object == null || !(object instanceof DrawerAdapter)) {
			return false;
		}
		DrawerAdapter adapter = (DrawerAdapter) object;
		
		
		// Compare item count
		if (getCount() != adapter.getCount()) {
			return false;
		}
		
		// Compare items
		int count = getCount();
		for (int i = 0; i < count; i++) {
			if (!getEntry(i).equals(adapter.getEntry(i))) {
				return false;
			}
		}
		
		return true;
	}
}
