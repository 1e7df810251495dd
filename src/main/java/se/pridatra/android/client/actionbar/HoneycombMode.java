package se.pridatra.android.client.actionbar;

import android.app.Activity;

/** The platform's action bar from Honeycomb on; the screens set it up themselves. */
public class HoneycombMode extends LegacyMode {
    HoneycombMode(Activity activity) {
        super(activity);
    }
}
