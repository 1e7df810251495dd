package se.pridatra.android.client.services;

/** Told when the server's services for the drawer are loaded, or why they were not (t). */
public interface NavigationListener {
    void onServicesLoaded(Throwable t);
}
