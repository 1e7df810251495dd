/*
 * Queues each billing request and sends it once the store's service is bound. The first run
 * registers the broadcast receiver and starts binding, and sendWaiting drains the queue in order.
 * All state is static: service, binding and appContext describe the one connection. When binding
 * fails, or the binder yields no interface, the queue is still drained with a null service, so
 * each request reports request id -1 to BillingManager.
 */
package se.pridatra.android.client.billing.googleplay;

import java.util.ArrayList;
import java.util.List;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.IMarketBillingService;

/**
 * Connection to Google Play's in-app billing service (version 2): binds it as the store names it,
 * sends the requests once bound, and hands the store's broadcasts (result codes, purchase states)
 * to BillingManager. Where the store can't be bound, requests go out unsent.
 */
final class BillingService {
    private static final String BIND = "com.android.vending.billing.MarketBillingService.BIND";
    private static IMarketBillingService service;
    private static boolean binding;
    private static Context appContext;
    private static final List<BillingRequest> waiting = new ArrayList<BillingRequest>();

    private static final BroadcastReceiver storeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.android.vending.billing.RESPONSE_CODE".equals(intent.getAction())) {
                // A missing response code defaults to 6, the index of RESULT_ERROR in
                // ResponseCode.
                BillingManager.onRequestResult(intent.getLongExtra("request_id", -1), intent.getIntExtra("response_code", 6));
            } else {
                // The filter admits only two actions, so any broadcast that is not a response code
                // is a purchase state change.
                BillingManager.handlePurchaseUpdates(intent.getStringExtra("inapp_signed_data"),
                        intent.getStringExtra("inapp_signature"));
            }
        }
    };

    private static final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = IMarketBillingService.Stub.asInterface(binder);
            // When there is no interface, the connection and receiver are dropped, but sendWaiting
            // still runs so that queued requests go out unsent rather than waiting.
            if (service == null) {
                appContext.unbindService(this);
                appContext.unregisterReceiver(storeReceiver);
                binding = false;
            }
            sendWaiting();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            binding = false;
        }
    };

    private BillingService() {
    }

    static void checkBillingSupported(Context context) {
        run(context, new CheckBillingSupportedRequest(null, 1));
    }

    static void requestPurchase(Context context, String[] productIds, long nonce) {
        // Only the first product id is sent. The nonce passed in is set on the request below, so
        // send adds it as NONCE.
        BillingRequest request = new BillingRequest(productIds[0], 1) {
            @Override
            public String getRequestType() {
                return "REQUEST_PURCHASE";
            }

            @Override
            protected void handleResponse(Bundle response) {
                // An unsent request gets a null bundle and launches no checkout.
                PendingIntent checkout = response == null ? null : (PendingIntent) response.getParcelable("PURCHASE_INTENT");
                if (checkout != null) {
                    BillingManager.launchIntent(checkout);
                }
            }
        };
        request.nonce = nonce;
        run(context, request);
    }

    static void requestItemData(Context context, String[] notifyIds) {
        BillingRequest request = new BillingRequest(null, 1) {
            @Override
            public String getRequestType() {
                return "GET_PURCHASE_INFORMATION";
            }
        };
        request.nonce = NonceManager.generateNonce();
        request.notifyIds = notifyIds;
        run(context, request);
    }

    static void confirmNotification(Context context, String notificationId, String signature) {
        BillingRequest request = new BillingRequest(null, 1) {
            @Override
            public String getRequestType() {
                return "CONFIRM_NOTIFICATIONS";
            }
        };
        // No nonce is set here, so it stays 0 and send leaves NONCE out.
        request.notifyIds = new String[] {notificationId};
        run(context, request);
    }

    /**
     * This method and sendWaiting are synchronized on the class, so adding to the queue and
     * draining it never interleave. The request is queued first, so it keeps its order whether the
     * service is bound, binding or cannot be bound.
     */
    private static synchronized void run(Context context, BillingRequest request) {
        waiting.add(request);
        if (service != null) {
            sendWaiting();
        } else if (!binding) {
            appContext = context.getApplicationContext();
            IntentFilter filter = new IntentFilter("com.android.vending.billing.RESPONSE_CODE");
            filter.addAction("com.android.vending.billing.PURCHASE_STATE_CHANGED");
            // From API 33 on, a receiver for broadcasts from another app, such as the store, must
            // be registered with an explicit export flag.
            if (Build.VERSION.SDK_INT >= 33) {
                appContext.registerReceiver(storeReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                appContext.registerReceiver(storeReceiver, filter);
            }
            binding = appContext.bindService(new Intent(BIND).setPackage("com.android.vending"), connection,
                    Context.BIND_AUTO_CREATE);
            // No connection will arrive to drain the queue, so it is drained here.
            if (!binding) {
                appContext.unregisterReceiver(storeReceiver);
                sendWaiting();
            }
        }
    }

    private static synchronized void sendWaiting() {
        while (!waiting.isEmpty()) {
            // Removing from the front sends requests in the order run queued them.
            waiting.remove(0).send(service, appContext.getPackageName());
        }
    }
}
