package se.pridatra.android.client.sound;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import se.pridatra.sound.AppContext;

/**
 * The platform's purchase by SMS: the messaging app opens with a message naming the product (and
 * its data) to the shop's number, the config's configSmsNumber, for the user to send.
 */
public final class PurchaseService {
    private final Context context;

    public PurchaseService(Context context) {
        this.context = context;
    }

    public void purchase(String productId, String productData) {
        String number = AppContext.getInstance().config.get("configSmsNumber");
        Intent sms = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
        sms.putExtra("sms_body", productData == null ? productId : productId + " " + productData);
        sms.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(sms);
    }
}
