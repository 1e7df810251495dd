/*
 * Declares no methods and serves only as a type, held by AutoResizeTextView as its size listener.
 */
package se.pridatra.android.client.widget;

public interface MapMarker {

}
