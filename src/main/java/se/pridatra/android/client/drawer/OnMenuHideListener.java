package se.pridatra.android.client.drawer;

/** Told by SlidingMenu when its menu is hidden because the menu was turned off. */
public interface OnMenuHideListener {
    void onHide();
}
