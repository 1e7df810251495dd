package com.android.vending.billing;

import java.util.HashMap;
import java.util.Map;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * STAND-IN for Google Play's in-app billing service (version 2), which can't be had: a service the
 * app binds with the action com.android.vending.billing.MarketBillingService.BIND, as it would the
 * store's. It supports billing, and a purchase request answers with a checkout intent that, once
 * sent, broadcasts the purchase state with the request's nonce: cancelled, that is unpaid. Every
 * other request is answered RESULT_OK. Answers go out as the store's broadcasts (RESPONSE_CODE,
 * PURCHASE_STATE_CHANGED) to the asking package.
 */
public class MarketBillingService extends Service {
    /** The store's purchase state of a cancelled order. */
    private static final int CANCELLED = 1;
    private static long lastRequestId;
    private static int lastOrder;
    /** The orders of the purchase requests, by notification id: their JSON without the nonce. */
    private static final Map<String, String> orders = new HashMap<String, String>();

    @Override
    public IBinder onBind(Intent intent) {
        return new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                return answer(request);
            }
        };
    }

    private synchronized Bundle answer(Bundle request) {
        String type = request.getString("BILLING_REQUEST");
        String packageName = request.getString("PACKAGE_NAME");
        long requestId = ++lastRequestId;
        Bundle response = new Bundle();
        response.putInt("RESPONSE_CODE", 0);
        response.putLong("REQUEST_ID", requestId);
        if ("REQUEST_PURCHASE".equals(type)) {
            int n = ++lastOrder;
            String order = "{\"notificationId\":\"N" + n + "\",\"orderId\":\"GPA." + n + "\",\"packageName\":\""
                    + packageName + "\",\"productId\":\"" + request.getString("ITEM_ID") + "\",\"purchaseTime\":"
                    + System.currentTimeMillis() + ",\"purchaseState\":" + CANCELLED + "}";
            orders.put("N" + n, order);
            Intent checkout = stateChanged(packageName, request.getLong("NONCE"), order);
            response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(this, n, checkout,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT));
        } else if ("GET_PURCHASE_INFORMATION".equals(type)) {
            StringBuilder known = new StringBuilder();
            for (String id : request.getStringArray("NOTIFY_IDS")) {
                if (orders.containsKey(id)) {
                    known.append(known.length() > 0 ? "," : "").append(orders.get(id));
                }
            }
            if (known.length() > 0) {
                sendBroadcast(stateChanged(packageName, request.getLong("NONCE"), known.toString()));
            }
        }
        if (!"CHECK_BILLING_SUPPORTED".equals(type)) {
            sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(packageName)
                    .putExtra("request_id", requestId).putExtra("response_code", 0));
        }
        return response;
    }

    private static Intent stateChanged(String packageName, long nonce, String orderJson) {
        return new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(packageName)
                .putExtra("inapp_signed_data", "{\"nonce\":" + nonce + ",\"orders\":[" + orderJson + "]}")
                .putExtra("inapp_signature", "");
    }
}
