package se.pridatra.android.client.drawer;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A menu panel beside the screen. attachToActivity puts this layout in the activity's content
 * frame in the place of the screen's layout, with the menu behind it on the left; showing the
 * menu slides the screen's layout to the right by the menu's width. A swipe to the right from the content's left edge
 * opens the menu unless the touch mode is 2 (none).
 */
public final class SlidingMenu extends FrameLayout {
    private final Activity activity;
    private final FrameLayout menuFrame;
    private View content;
    private int behindWidth;
    private int touchModeAbove;
    private boolean menuEnabled = true;
    private boolean showing;
    private float touchStartX = -1;

    private OnMenuClosedListener closedListener;
    private OnMenuShowListener showListener;
    private OnMenuHideListener hideListener;
    private OnMenuCloseListener closeListener;

    public SlidingMenu(Activity activity) {
        super(activity);
        this.activity = activity;
        menuFrame = new FrameLayout(activity);
        menuFrame.setVisibility(View.GONE);
        addView(menuFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        behindWidth = activity.getResources().getDisplayMetrics().widthPixels * 4 / 5;
    }

    /** The side of the menu; only the left (0) is used. */
    public void setMode(int mode) {
    }

    /** 0: a swipe from the content's edge opens the menu, 1: a swipe anywhere, 2: none. */
    public void setTouchModeAbove(int mode) {
        touchModeAbove = mode;
    }

    /** The menu is as wide as the screen less this dimension. */
    public void setBehindOffsetRes(int resId) {
        setBehindWidth(activity.getResources().getDisplayMetrics().widthPixels
                - activity.getResources().getDimensionPixelSize(resId));
    }

    public void setBehindWidthRes(int resId) {
        setBehindWidth(activity.getResources().getDimensionPixelSize(resId));
    }

    private void setBehindWidth(int width) {
        behindWidth = width;
        menuFrame.getLayoutParams().width = width;
        menuFrame.requestLayout();
    }

    /** Puts the menu beside the screen's layout, inside the activity's content frame. */
    public void attachToActivity(Activity activity, int slideStyle) {
        // The content frame stays where it is (the platform's action bar layout keeps a hold on it);
        // the screen's layout moves into the menu beside it.
        ViewGroup frame = (ViewGroup) activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        frame.removeView(content);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        frame.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setBehindWidth(behindWidth);
    }

    public void setMenu(View menu) {
        menuFrame.removeAllViews();
        menuFrame.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public View getContent() {
        return content;
    }

    public boolean isMenuShowing() {
        return showing;
    }

    public void showMenu() {
        if (!showing && menuEnabled) {
            showing = true;
            menuFrame.setVisibility(View.VISIBLE);
            content.setTranslationX(behindWidth);
            if (showListener != null) {
                showListener.onShow();
            }
        }
    }

    public void showContent() {
        if (showing) {
            if (closeListener != null) {
                closeListener.onClose();
            }
            hideMenu();
            if (closedListener != null) {
                closedListener.onClosed();
            }
        }
    }

    /** As showContent; the menu closes at once either way. */
    public void showContent(boolean animate) {
        showContent();
    }

    public void toggle() {
        if (showing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Turning the menu off hides it when it shows; it can't be opened until turned on again. */
    public void setMenuEnabled(boolean enabled) {
        menuEnabled = enabled;
        if (!enabled && showing) {
            hideMenu();
            if (hideListener != null) {
                hideListener.onHide();
            }
        }
    }

    private void hideMenu() {
        showing = false;
        content.setTranslationX(0);
        menuFrame.setVisibility(View.GONE);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (showing) {
            // A touch on the content beside the open menu closes it.
            if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > behindWidth) {
                showContent();
                return true;
            }
            return false;
        }
        if (touchModeAbove == 2 || !menuEnabled) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                float edge = 24 * getResources().getDisplayMetrics().density;
                touchStartX = (touchModeAbove == 1 || event.getX() < edge) ? event.getX() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchStartX >= 0 && event.getX() - touchStartX > 48 * getResources().getDisplayMetrics().density) {
                    touchStartX = -1;
                    showMenu();
                    return true;
                }
                break;
            default:
                touchStartX = -1;
                break;
        }
        return false;
    }

    public void setOnClosedListener(OnMenuClosedListener listener) {
        closedListener = listener;
    }

    public void setOnShowListener(OnMenuShowListener listener) {
        showListener = listener;
    }

    public void setOnHideListener(OnMenuHideListener listener) {
        hideListener = listener;
    }

    public void setOnCloseListener(OnMenuCloseListener listener) {
        closeListener = listener;
    }
}
