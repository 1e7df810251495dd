package se.pridatra.android.client.drawer;

import java.util.ArrayList;

import se.pridatra.route.MenuEntry;

/**
 * A row of the drawer menu as DrawerMenu builds it: its icon name, label, action (the label's
 * string id, or a server service's action type) and the screen it opens (a simple class name in
 * the activity package, with the behaviour that screen is opened with, -1 for none); or a
 * service from the server (a MenuEntry). A group row has children and opens nothing itself.
 */
public final class DrawerMenuItem {
    private final String icon;
    private final String label;
    private final int action;
    private final String activityName;
    private final int behaviour;
    private final MenuEntry entry;
    private ArrayList<DrawerMenuItem> children;

    public DrawerMenuItem(String icon, String label, int action, String activityName) {
        this(icon, label, action, activityName, -1, null);
    }

    public DrawerMenuItem(String label, int action, String activityName) {
        this(null, label, action, activityName, -1, null);
    }

    public DrawerMenuItem(String label, int action, String activityName, int behaviour) {
        this(null, label, action, activityName, behaviour, null);
    }

    public DrawerMenuItem(MenuEntry entry) {
        this(null, entry.name, entry.id, null, -1, entry);
    }

    private DrawerMenuItem(String icon, String label, int action, String activityName, int behaviour, MenuEntry entry) {
        this.icon = icon;
        this.label = label;
        this.action = action;
        this.activityName = activityName;
        this.behaviour = behaviour;
        this.entry = entry;
    }

    public void addChild(DrawerMenuItem child) {
        if (children == null) {
            children = new ArrayList<DrawerMenuItem>();
        }
        children.add(child);
    }

    public String getIcon() {
        return icon;
    }

    public String getLabel() {
        return label;
    }

    public int getAction() {
        return action;
    }

    public String getActivityName() {
        return activityName;
    }

    public int getBehaviour() {
        return behaviour;
    }

    /** The server's service this row runs, or null. */
    public MenuEntry getEntry() {
        return entry;
    }

    /** A header only labels the rows under it: it opens no screen, runs no service and has no children. */
    public boolean isHeader() {
        return activityName == null && entry == null && !hasChildren();
    }

    public String getHeaderLabel() {
        return label;
    }

    public boolean hasChildren() {
        return children != null && !children.isEmpty();
    }

    public ArrayList<DrawerMenuItem> getChildren() {
        return children;
    }
}
