package se.pridatra.android.client.drawer;

/** Told by SlidingMenu when its menu has closed. */
public interface OnMenuClosedListener {
    void onClosed();
}
