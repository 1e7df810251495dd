package se.pridatra.android.client.actionbar;

import android.app.Activity;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The action bar of a screen. From Honeycomb on the platform's own action bar is used
 * (HoneycombMode); older devices get CompatMode, whose bar is the screen's title bar layout.
 */
public abstract class ActionBarDelegate {
    protected final Activity activity;

    ActionBarDelegate(Activity activity) {
        this.activity = activity;
    }

    public static ActionBarDelegate create(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new HoneycombMode(activity);
        }
        return new CompatMode(activity);
    }

    public void onCreate() {
    }

    public void onPostCreate() {
    }

    public MenuInflater wrapMenuInflater(MenuInflater inflater) {
        return inflater;
    }

    /** True when the delegate added items of its own. */
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    public void onTitleChanged(CharSequence title) {
    }
}
