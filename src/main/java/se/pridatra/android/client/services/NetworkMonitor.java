package se.pridatra.android.client.services;

import java.io.IOException;
import java.util.List;
import java.util.Vector;

import se.pridatra.map.TextUtil;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * Loads the services the server offers (MenuEntry rows for the drawer) once the core is up, and
 * tells the screen that started it. The list is loaded once for the app; a failed load is tried
 * again on the next start.
 */
public final class NetworkMonitor implements RequestListener {
    private static List services;

    private NavigationListener listener;
    private BillingHelper request;

    public NetworkMonitor(NavigationListener listener) {
        this.listener = listener;
    }

    public void start(NavigationListener listener) {
        this.listener = listener;
        if (services != null || request != null) {
            return;
        }
        try {
            AppContext.getInstance();
        } catch (RuntimeException e) {
            return;
        }
        request = BillingHelper.createServicesRequest(this);
    }

    public void stop() {
        if (request != null) {
            request.cancel();
            request = null;
        }
    }

    public List getLoadedServices() {
        return services;
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        this.request = null;
        services = (Vector) result;
        listener.onServicesLoaded(null);
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        this.request = null;
        if (status != BillingHelper.STATUS_CANCELLED) {
            listener.onServicesLoaded(new IOException(TextUtil.errorMessage(status, data)));
        }
    }
}
