package se.pridatra.android.client;

import android.app.Activity;
import android.os.Handler;

import se.pridatra.android.client.activity.BaseActivity;
import se.pridatra.sound.AppContext;

/**
 * The core's view of the screens: which activity is in front, the purchase callbacks that
 * stand for it, and the errors the core shows on it (BaseActivity's message 2).
 */
public final class ActivityDelegate {
    private Activity activity;

    public synchronized void attach(Activity activity) {
        this.activity = activity;
    }

    /** Forgets the activity only when it is the one in front. */
    public synchronized void detach(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }

    public synchronized Activity getActivity() {
        return activity;
    }

    /** The purchase callbacks of the screen in front (the account's PurchaseListener). */
    public Object getCurrentScreen() {
        return AppContext.getInstance().account.getPurchaseListener();
    }

    /** Shows a server or request error on the screen in front, as its message 2 with the code in arg2. */
    public void showError(byte code, Object data) {
        Handler handler = BaseActivity.currentHandler;
        if (handler != null) {
            handler.obtainMessage(2, 0, code, data).sendToTarget();
        }
    }
}
