package se.pridatra.android.client.util;

import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;

import se.pridatra.android.client.activity.BaseActivity;

/**
 * Watches the phone's service state and tells the screen in front whether the phone is roaming
 * (BaseActivity's message 4), which offers the abroad mode.
 */
public final class PhoneStateTracker extends PhoneStateListener {
    @Override
    public void onServiceStateChanged(ServiceState serviceState) {
        if (BaseActivity.currentHandler != null) {
            BaseActivity.currentHandler.obtainMessage(4, Boolean.valueOf(serviceState.getRoaming())).sendToTarget();
        }
    }
}
