package se.pridatra.android.client.util;

/** A provider of the app's services to the screens (the type of BaseActivity.serviceProvider). */
public interface ServiceProvider {
}
