package se.pridatra.sound.billing;

import java.util.UUID;

import android.os.Handler;
import android.os.Looper;

import se.pridatra.sound.net.ShopEventListener;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * The app's payment state: the device id the shop knows it by, and a pending payment that is
 * polled on the server until it is paid (event 0xB1 with the receipt) or refused (0xD9).
 */
public class BillingConfig implements RequestListener {
    /** Milliseconds between two polls. */
    private static final long POLL_INTERVAL = 5000;
    public static boolean billingDisabled;
    private static String deviceId;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String pollKey;
    private ShopEventListener pollTarget;

    public static void setDeviceId(String id) {
        deviceId = id;
    }

    public String createDeviceId() {
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
        }
        return deviceId;
    }

    /** Polls the purchase of the order key (or the latest one) and tells target the outcome. */
    public void startPolling(String key, ShopEventListener target) {
        pollKey = key;
        pollTarget = target;
        BillingHelper.requestConfirmation(null, this, key);
    }

    public void clearPendingPayment() {
        pollTarget = null;
    }

    public void removeTestPayment(String serial) {
        clearPendingPayment();
    }

    /** The reply is {order id, receipt, paid}. */
    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        final ShopEventListener target = pollTarget;
        Object[] r = (Object[]) result;
        if (target == null) {
            return;
        }
        if (Boolean.TRUE.equals(r[2])) {
            pollTarget = null;
            target.onEvent((short) 0xB1, r[1]);
        } else {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (pollTarget == target) {
                        startPolling(pollKey, target);
                    }
                }
            }, POLL_INTERVAL);
        }
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        ShopEventListener target = pollTarget;
        pollTarget = null;
        if (target != null) {
            target.onEvent((short) 0xD9, data);
        }
    }
}
