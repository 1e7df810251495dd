package se.pridatra.android.client.actionbar;

import android.app.Activity;

/** The action bar of devices before Honeycomb: the screen's own title bar. */
public class CompatMode extends ActionBarDelegate {
    CompatMode(Activity activity) {
        super(activity);
    }
}
