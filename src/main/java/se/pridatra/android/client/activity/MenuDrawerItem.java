/*
 * Wraps one navigation drawer row, built either from explicit icon name, title and id or from a
 * MenuEntry kept in the inherited tag, which then supplies both title and id. The rows whose id
 * equals R.id.list_item act as section headers: the title is upper-cased, no icon is shown and the
 * row cannot be selected. Icons are looked up by resource name, and a pressed or focused look is
 * used when a matching "_selected" drawable exists.
 */
package se.pridatra.android.client.activity;

import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.ImageView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.route.MenuEntry;

public final class MenuDrawerItem extends se.pridatra.android.client.drawer.DrawerItem {
    
    String iconName;
    /**
     * Stays null and -1 below for rows built from a MenuEntry, because getTitle and getId read the
     * entry instead.
     */
    String title = null;
    long id = -1;
    final BaseActivity activity;
    
    public MenuDrawerItem(BaseActivity activity, String iconName, String title, long id) {
        this.activity = activity;
        this.iconName = iconName;
        this.title = title;
        this.id = id;
    }


    public MenuDrawerItem(BaseActivity activity, MenuEntry entry) {
        this.activity = activity;
        // Only the tag is set, so iconName stays null and an entry row shows no icon and is never
        // selectable.
        tag = entry;
    }

    @Override
    public final String getTitle() {
        String lTitle = title;
        if (tag != null) {
            // An entry's own name wins over the title field, so the header upper-casing below
            // never applies to entry rows.
            lTitle = ((MenuEntry) tag).name;
        } else if (id == R.id.list_item) {
            lTitle = lTitle.toUpperCase();
        }
        return lTitle;
    }

    @Override
    public final void bindIcon(ImageView iconView) {
        if (id == R.id.list_item) {
            iconView.setVisibility(View.GONE);
        } else if (iconName != null) {
            iconView.setVisibility(View.VISIBLE);
            // getIdentifier returns 0 when no drawable has that name; for example iconName
            // "ic_map" looks up "ic_map" here and "ic_map_selected" below.
            int resId = activity.getResources().getIdentifier(iconName, "drawable",
                    activity.getApplicationContext().getPackageName());
            int selected = activity.getResources().getIdentifier(
                    iconName + "_selected", "drawable",
                    activity.getApplicationContext().getPackageName());

            // A selected variant exists, so a state list is built: pressed and focused show that
            // variant, anything else shows the plain icon.
            if (selected != 0) {
                StateListDrawable drawable = new StateListDrawable();
                drawable.addState(
                        new int[] { android.R.attr.state_pressed },
                        activity.getResources().getDrawable(selected));
                drawable.addState(
                        new int[] { android.R.attr.state_focused },
                        activity.getResources().getDrawable(selected));
                // The empty state set matches every state, and a StateListDrawable uses the first
                // matching entry, so this default must be added last.
                drawable.addState(
                        new int[] {},
                        activity.getResources().getDrawable(
                                resId));
                iconView.setImageDrawable(drawable);
            } else {
                iconView.setImageResource(resId);
            }
        } else {
            iconView.setVisibility(View.GONE);
        }
    }

    @Override
    public final boolean isSelectable() {
        // Needs both an icon name and a non-header id.
        return iconName != null && id != R.id.list_item;
    }

    @Override
    public final long getId() {
        long lId = id;
        if (tag != null) {
            // An entry's id overrides the id field.
            lId = ((MenuEntry) tag).id;
        }
        return lId;
    }

    @Override
    public final boolean equals(Object o) {
        boolean b = false;
        if (o != null && o instanceof MenuDrawerItem) {
            MenuDrawerItem i = (MenuDrawerItem) o;
            // Two rows are equal when both their resolved title and id match, whichever
            // constructor built them.
            if (getTitle().equals(i.getTitle()) && getId() == i.getId()) {
                b = true;
            }
        }
        return b;
    }

}
