package se.pridatra.android.client.activity;

import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/** Hears the reply to a drawer service the server runs: its text in a dialog, or the error. */
final class ServiceActionListener implements RequestListener {
    private final BaseActivity activity;

    ServiceActionListener(BaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        activity.dismissProgress();
        if (result instanceof String) {
            activity.showInfoDialog(null, (String) result);
        } else if (result instanceof Object[]) {
            new ServerActionHandler(activity).handle((Object[]) result);
        }
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        activity.handleServiceEvent(request, code, status, data);
    }
}
