package se.pridatra.android.client.activity;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import se.pridatra.android.client.drawer.DrawerMenu;
import se.pridatra.android.client.drawer.DrawerMenuItem;
import se.pridatra.android.client.util.IntentReceivers;

/**
 * Hears taps on the child rows of a drawer group: opens the screen the row names (by its class
 * name in this package, with the row's behaviour as the activity context), unless it is the
 * screen already in front, and closes the drawer.
 */
final class DrawerItemListener implements AdapterView.OnItemClickListener {
    private final BaseActivity activity;

    DrawerItemListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        for (DrawerMenuItem item : DrawerMenu.buildMenu(activity.getApplicationContext())) {
            if (item.hasChildren()) {
                for (DrawerMenuItem child : item.getChildren()) {
                    if (child.getAction() == id) {
                        open(child);
                        return;
                    }
                }
            }
        }
    }

    private void open(DrawerMenuItem child) {
        if (activity.slidingMenu != null) {
            activity.slidingMenu.showContent();
        }
        if (activity.getClass().getSimpleName().equals(child.getActivityName())
                && (child.getBehaviour() == -1 || child.getBehaviour() == IntentReceivers.getActivityContext(activity))) {
            return;
        }
        try {
            Class<?> screen = Class.forName(BaseActivity.qualifyName("activity." + child.getActivityName()));
            Intent intent = IntentReceivers.startActivityWithReceivers(activity, screen);
            if (child.getBehaviour() != -1) {
                IntentReceivers.setActivityContext(intent, child.getBehaviour());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivityForResult(intent, 0);
        } catch (ClassNotFoundException e) {
            Log.e("DrawerItemListener", "No screen " + child.getActivityName(), e);
        }
    }
}
