package se.pridatra.android.client.drawer;

/** Told by SlidingMenu when its menu opens. */
public interface OnMenuShowListener {
    void onShow();
}
