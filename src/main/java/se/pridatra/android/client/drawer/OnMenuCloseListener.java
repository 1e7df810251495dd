package se.pridatra.android.client.drawer;

/** Told by SlidingMenu when its menu starts to close. */
public interface OnMenuCloseListener {
    void onClose();
}
