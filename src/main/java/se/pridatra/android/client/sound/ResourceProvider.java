package se.pridatra.android.client.sound;

import android.content.res.Resources;

/** Reaches the app's resources from code that has no Context; Logger.Strings is one. */
public interface ResourceProvider {
    Resources getResources();
}
