package se.pridatra.android.client.drawer;

import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import se.pridatra.android.client.util.CompositeItem;

/**
 * Base for root drawer rows. Children are CompositeItem rather than DrawerItem, so nesting is one
 * level deep.
 */
public abstract class DrawerItem
{

    /** Child items. */
    private List              children    = null;

    /** Expand state. */
    public boolean            expanded    = false;

    /** Tag associated with the item. */
    protected Object          tag         = null;

    /**
     * Default constructor
     */
    public DrawerItem()
    {
	super();
    }

    /**
     * Returns the title shown for the item.
     * 
     * @return
     */
    public abstract String getTitle();

    public abstract void bindIcon(ImageView icon);

    public abstract boolean isSelectable();

    public abstract long getId();

    /**
     * Checks if there are any child items.
     * 
     * @return
     */
    public final boolean hasChildren()
    {
	// An empty child list counts as none, and the row is drawn as a leaf.
	return ((this.children != null) && (this.children.size() > 0));
    }

    /**
     * Returns all child items.
     * 
     * @return
     */
    public final List getChildren()
    {
	// Returns null until a child is added, so check hasChildren first. This is the live list.
	return this.children;
    }

    /**
     * Adds a new child item.
     * 
     * @param child
     */
    public final void addChild(final CompositeItem child)
    {
	// The list is created on the first added child.
	if (this.children == null)
	    this.children = new ArrayList();
	this.children.add(child);
    }

    /**
     * Returns the tag associated with the item.
     * 
     * @return
     */
    public final Object getTag()
    {
	return this.tag;
    }

    /**
     * All items hash alike, so a subclass that overrides equals stays consistent with hashCode.
     */
    @Override
    public int hashCode()
    {
	return 0;
    }

    @Override
    public boolean equals(final Object anObject)
    {
	return false;
    }

}
