/*
 * Shows the progress and then the outcome of a purchase for one PaymentMethod. On first creation
 * it reads the serialized method from the intent, shows progress and hands the method to the
 * purchase manager, after registering this instance with the PurchaseListener. The outcome comes
 * back through onEvent, which sets state and calls showResult with a title and message. state,
 * title and message are saved so that recreation shows the same screen without starting another
 * purchase. startIntentSenderCompat and openUrl let other code launch intents from this activity.
 */
package se.pridatra.android.client.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Method;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.PurchaseListener;
import se.pridatra.android.client.sound.PurchaseService;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.logging.Logger;
import se.pridatra.route.PaymentMethod;
import se.pridatra.sound.billing.PurchaseController;
import se.pridatra.sound.net.ShopEventListener;

public class ShopPurchaseInProgressActivity extends BaseActivity implements ShopEventListener {
	
	/**
	 * Screen phase restored by onCreate: 0 shows progress, 1 shows the service-unavailable text,
	 * and 2 and 3 show the saved title and message.
	 */
	public short state;
	
	public String title;
	public String message;
	
	/**
	 * One shared argument array, overwritten on each reflective call to startIntentSender.
	 */
	private  static Object[] invokeArgs = new Object[5];
	private static Method startIntentSenderMethod;
	/**
	 * Parameter types of Activity.startIntentSender: the sender, the fill-in intent and three int
	 * flag arguments.
	 */
	private static final Class[] startIntentSenderTypes = new Class[] { IntentSender.class, Intent.class, Integer.TYPE, Integer.TYPE, Integer.TYPE };
	
	public static int startNotSticky;
	
	static {
		try {
			// Read by reflection; if the field cannot be read, 2 is used, the platform's value for
			// START_NOT_STICKY.
			startNotSticky = Service.class.getField("START_NOT_STICKY").getInt(null);
		} catch (Exception e) {
			startNotSticky = 2;
		}
		try {
			// Left null when the method is not found, and startIntentSenderCompat then falls back
			// to PendingIntent.send.
			startIntentSenderMethod = Activity.class.getMethod("startIntentSender", startIntentSenderTypes);
		} catch (final SecurityException e) {
			startIntentSenderMethod = null;
		} catch (final NoSuchMethodException e) {
			startIntentSenderMethod = null;
		}
	}
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        if (!ensureInitialized()) {return;}
        
        setContentView(R.layout.activity_shop_purchase_in_progress);
        
        setTitle(getString(R.string.GENERAL_INFO));
        
        // Registering on every creation, recreation included, makes the purchase manager's
        // callbacks reach the current instance.
        final PurchaseListener listener = ((PurchaseListener)AppContext.getInstance().purchaseManager.getListener());
        listener.setActivity((Activity) this);

        // Only a fresh start begins a purchase; a recreated activity just redraws its saved phase,
        // so a rotation does not buy twice.
        if (savedInstanceState == null) {
        	try {
				final PaymentMethod paymentMethod = (PaymentMethod) IntentReceivers.getSerialized(getIntent(), "PaymentMethod", PaymentMethod.class);
				
	        	showProcessing();
	        	AppContext.getInstance().purchaseManager.startPurchase(paymentMethod);
	        	
			} catch (final IOException e) {
				// If reading the payment method fails, no purchase starts and showProcessing is
				// not called.
				e.printStackTrace();
			}
        	
        } else {
        	state = savedInstanceState.getShort("State");
        	switch (state) {
        	case 0: 
        		showProcessing();
        		break;
        	case 1:
        		showServiceUnavailable();
        		break;
        	case 2:
        		restoreState(savedInstanceState);
        		break;
        	case 3:
        		restoreState(savedInstanceState);
        		break;
        	}
        }
        
        
        final Button backButton = (Button)findViewById(R.id.purchase_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

        	public void onClick(View v) {
        		final Intent intent = IntentReceivers.startActivityWithReceivers(ShopPurchaseInProgressActivity.this, ShowMapActivity.class);
        		// CLEAR_TOP with NEW_TASK brings an existing ShowMapActivity to the front and
        		// closes the activities above it.
        		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        		startActivity(intent);
        	}
        });

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (initialized || ensureInitialized()) {
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putShort("State", state);
		outState.putString("Title", title);
		outState.putString("Message", message);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Uses the current title, which is null unless an earlier result set one.
	 */
	public final void showServiceUnavailable() {
		runOnUiThread(new Runnable() {
			public void run() {
				showResult(title, getString(R.string.INFO_SERVICE_TEMPORARILY_UNAVAILABLE));
			}
		});
	}

	public final void showProcessing() {
		runOnUiThread(new Runnable() {
			public void run() {
				final TextView infoText = (TextView)findViewById(R.id.purchase_init_text);
				infoText.setText(R.string.MOBILE_SHOP_YOUR_PURCHASE_IS_PROCESSED_CONFIRMATION_WHEN_PURCHASE_IS_FINISHED);
				final ProgressBar progressBar = (ProgressBar)findViewById(R.id.purchase_progress_bar);
				progressBar.setVisibility(View.VISIBLE);
			}
		});
	}

	private void restoreState(Bundle savedInstanceState) {
		title = savedInstanceState.getString("Title");
		message = savedInstanceState.getString("Message");
		showResult(title, message);
	}

	public final void showResult(final String title, final String message) {
		runOnUiThread(new Runnable() {
			public void run() {
				// The fields are set inside the UI-thread runnable so that the saved state matches
				// the text on screen.
				ShopPurchaseInProgressActivity.this.title = title;
				ShopPurchaseInProgressActivity.this.message = message;
				
				setTitle(title);
				
				final ProgressBar progressBar = (ProgressBar)findViewById(R.id.purchase_progress_bar);
				final TextView infoText = (TextView)findViewById(R.id.purchase_init_text);
				final Button backButton = (Button)findViewById(R.id.purchase_back_button);
				
				progressBar.setVisibility(View.INVISIBLE);
				infoText.setText(message);
				backButton.setText(R.string.BUTTON_DONE);
			}
		});
	}

	public final void startIntentSenderCompat(final PendingIntent pendingIntent, final Intent fillInIntent) {
		if (startIntentSenderMethod != null) {
			try {
				invokeArgs[0] = pendingIntent.getIntentSender();
				invokeArgs[1] = fillInIntent;
				// The three zeros are the flagsMask, flagsValues and extraFlags arguments of
				// startIntentSender.
				invokeArgs[2] = 0;
				invokeArgs[3] = 0;
				invokeArgs[4] = 0;
				startIntentSenderMethod.invoke(this, invokeArgs);
			} catch (final Exception e) {
				Log.e("ShopPurchaseInProgressActivity", "Error starting activity", e);
			} 
		} else {
			try {
				// The fallback sends the PendingIntent with result code 0 and the same fill-in
				// intent.
				pendingIntent.send(this, 0, fillInIntent);
			} catch (final PendingIntent.CanceledException e) {
				Log.e("ShopPurchaseInProgressActivity", "error starting activity", e);
			}
		}
	}
	
	public final void openUrl(final String stringUrl) {
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(stringUrl));
		startActivity(intent);
	}
	
	public static void startPurchase(final PaymentMethod paymentMethod) {
		// Casts the logger's purchaseService to PurchaseService and passes it the method's item id
		// and payload.
		final PurchaseService purch = (PurchaseService)Logger.purchaseService;
		purch.purchase(paymentMethod.itemId, paymentMethod.payload);
	}

	@Override
	public final void onEvent(final short event, final Object params) {
		switch (event) {
		case 0xB1:
			final Class clazz = getClass();
			// The receipt is handled only when the runtime class is exactly this one, not a
			// subclass; it updates the customer type and shows params as the receipt text.
			if (ShopPurchaseInProgressActivity.class == clazz) {
				PurchaseController.getInstance().updateCustomerType(true, false);
				state = 2;
				showResult(getString(R.string.GENERAL_RECEIPT), (String)params);
			}
			break;
		case 0xD9:
			// Event 0xD9 keeps the current title and shows params as the message.
			state = 3;
			showResult(title, (String)params);
			break;
		default:
			break;
		}
	}
}
