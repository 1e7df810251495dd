package se.pridatra.sound.logging;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Whether the device has a network connection. */
public final class NetworkState {
    private final ConnectivityManager connectivity;

    NetworkState(Context context) {
        connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOffline() {
        NetworkInfo info = connectivity == null ? null : connectivity.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }
}
