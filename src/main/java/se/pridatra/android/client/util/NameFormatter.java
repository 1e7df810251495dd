/*
 * Builds the text shown for a Destination. While the app's navigation state is active, the name is
 * combined with the URL-encoded current location name through TextUtil.formatMessagePair;
 * otherwise the plain name is used. The suffix variant appends a space and then the suffix.
 */
package se.pridatra.android.client.util;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.NavigationState;
import se.pridatra.map.TextUtil;
import se.pridatra.route.Destination;

public final class NameFormatter {
    public static String getDisplayName(Destination dest) {
        String displayName = dest.getName();

        NavigationState state = AppContext.getInstance().navigationState;
        if (state != null && state.isActive()) {
            displayName = TextUtil.formatMessagePair(944, displayName,
                TextUtil.urlEncode(state.getLocationName()));
        }

        return displayName;
    }

    public static String getDisplayNameWithSuffix(Destination dest, String suffix) {
        String displayName = getDisplayName(dest);

        return displayName + " " + suffix;
    }
}
