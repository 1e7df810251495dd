/*
 * Holds the child views of one drawer row so they are looked up once and then reused via the view
 * tag.
 */
package se.pridatra.android.client.drawer;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A simple view holder.
 */
public final class ItemViewHolder
{
    public ImageView icon;
    public ImageView arrow;
    public TextView  label;
    public ListView  childList;
    public ImageView shopIcon;
}
