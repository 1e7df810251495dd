package se.pridatra.android.client.actionbar;

import android.app.Activity;

/** A screen with the platform's action bar (android.app.ActionBar). */
public class LegacyMode extends ActionBarDelegate {
    LegacyMode(Activity activity) {
        super(activity);
    }
}
