package se.pridatra.android.client.util;

import android.widget.ImageView;

/**
 * Data for item, so that item can be used in a CompositeAdapter.
 */
public abstract class CompositeItem {
  /**
   * A selectable item absorb touch events and makes the matching row selectable (hilighted)
   * even though it works as a button.
   */
  public boolean isSelectable() { return true; }
  
  public String getTitle() { return null; }
  public String getSubtitle() { return null; }
  public String getDetail() { return null; }
  public void bindViewHolder(ViewHolder holder) {}
  public void loadImage(ImageView view) {}
  public void setActive(boolean value) {}
  
  /**
   * -1 means no id. CompositeAdapter then uses the row position instead.
   */
  public long getId() { return -1; }
  /**
   * equals is false even for the same instance, so the adapter's remove and contains never match a
   * CompositeItem unless a subclass overrides these.
   */
  public int hashCode() { return 0; }
  public boolean equals(Object other) { return false; }
}
