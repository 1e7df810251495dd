/*
 * Lists the payment methods for one product category and starts a purchase with the method the
 * user picks. The methods arrive as an array, from the saved bundle after recreation or from
 * ObjectRegistry on first launch, and each becomes a PaymentMethodItem row. Clicking a method that
 * has a placeholder value opens ShopAdditionalInfoActivity. Any other click stores
 * selectedPaymentMethod and shows a confirmation dialog, which either starts
 * ShopPurchaseInProgressActivity or, for a price of zero, registers a receipt directly.
 * selectedPaymentMethod is saved with the instance state, so the dialog opens again after
 * recreation.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.amazon.inapp.purchasing.PurchasingManager;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.billing.amazon.AmazonBillingObserver;
import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.sound.AppContext;
import se.pridatra.route.PaymentMethod;

/**
 * Activity showing the payment methods available for a given productCategory
 */
public class ShopPaymentActivity extends BaseActivity {
	
	/**
	 * Set on a row click and read by showConfirmDialog and its buttons; a value after recreation
	 * means a method had been selected.
	 */
	PaymentMethod selectedPaymentMethod;
	private CompositeAdapter paymentAdapter;
	private PaymentMethod[] paymentMethods = null;
	/**
	 * Kept so onSaveInstanceState can dismiss the dialog.
	 */
	private AlertDialog confirmDialog;
	
	@Override
	protected void onStart() {
		super.onStart();
		
		// If we have the Amazon appstore, register our observer to listen to billing callbacks
		if ("AMAZAPPSTORE".equals(AppContext.getInstance().config.get("configBuildSuffix"))) {
		    PurchasingManager.registerObserver(new AmazonBillingObserver(getApplicationContext()));
		}
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ensureInitialized())
			return;
		setContentView(R.layout.activity_shop_payment);
		// The caller passes the title and subtitle as plain string extras.
		String header = getIntent().getStringExtra("Header");
		String subtitle = getIntent().getStringExtra("Subtitle");
		
		setTitle(header);
		setTitleLabel(subtitle);

		ListView lv = (ListView) findViewById(android.R.id.list);
		paymentAdapter = new CompositeAdapter(this, R.layout.composite_list_item_level_2_with_arrow_with_icon);
		LinearLayout paymentheader = (LinearLayout)findViewById(R.id.payment_header);
		TextView headerTextView = (TextView)paymentheader.findViewById(R.id.headerTextView);
		headerTextView.setText(R.string.MOBILE_SHOP_SELECT_PAYMENT_METHOD);
		
		// After recreation the array comes from the bundle; on first launch it is released from
		// ObjectRegistry by its key.
		if (savedInstanceState != null) {
			try {
				paymentMethods = (PaymentMethod[])BundleSerializer.getSerializableArray(savedInstanceState, "PaymentMethodList", PaymentMethod.class);
			} catch (IOException e) {}			
		} else
			paymentMethods = (PaymentMethod[])ObjectRegistry.release(getIntent().getIntExtra("PaymentMethodsKey", -1));
		
		for (PaymentMethod method : paymentMethods) 
			paymentAdapter.add(new PaymentMethodItem(this, method));
		lv.setAdapter(paymentAdapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			/**
			 * Asks to confirm the purchase with the clicked payment method.
			 */
			public final void onItemClick(AdapterView parent, View v,
					int position, long id) {
				PaymentMethodItem meth = (PaymentMethodItem) parent.getItemAtPosition(position);

				// A method with terms to accept (a placeholder value) shows them, with its own Buy.
				if (meth.getPaymentMethod().placeholderValue != null) {
					Intent info = IntentReceivers.startActivityWithReceivers(ShopPaymentActivity.this, ShopAdditionalInfoActivity.class);
					info.putExtra("PaymentMethodKey", ObjectRegistry.register(meth.getPaymentMethod()));
					startActivityForResult(info, 0);
					return;
				}
				// Methods without terms go straight to the confirmation dialog.
				selectedPaymentMethod = meth.getPaymentMethod();
				showConfirmDialog();
			}
		});
		
		// Restoring a selection reopens the confirmation dialog that onSaveInstanceState
		// dismissed.
		if (savedInstanceState != null) {
			try {
				selectedPaymentMethod = (PaymentMethod) BundleSerializer
						.getSerializable(savedInstanceState, "PaymentMethod",
								PaymentMethod.class);
				if (selectedPaymentMethod != null)
					showConfirmDialog();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if ((!initialized) && !ensureInitialized()) {
			return;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (selectedPaymentMethod != null) {
			try {
				BundleSerializer.putSerializable(outState, "PaymentMethod",
						selectedPaymentMethod);
			} catch (IOException e) {
			}
		}
		// The dialog is closed while the state is saved; onCreate shows it again from the saved
		// method.
		if (confirmDialog != null)
			confirmDialog.dismiss();
		if (paymentMethods != null) {
			try {
				BundleSerializer.putSerializableArray(outState, "PaymentMethodList", paymentMethods);
			} catch (IOException e) {}
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Displays an alert dialog confirming the purchase with the selected
	 * payment method.
	 */
	final void showConfirmDialog() {
        String buyText = ShopPaymentActivity.this.getResources().getText(R.string.GENERAL_BUY).toString();
        String cancelText = ShopPaymentActivity.this.getResources().getText(R.string.BUTTON_CANCEL).toString();
        // A custom confirm message has its literal backslash-n sequences removed; without one the
        // standard confirmation text is used.
        String confirmMsg =
        	selectedPaymentMethod.confirmMessage == null ? 
        			getString(R.string.CONFIRM_PURCHASE_MESSAGE) : 
            		selectedPaymentMethod.confirmMessage.replace("\\n", ""); 

		confirmDialog = createDialogBuilder(null, confirmMsg).create();
        // A non-zero price gets Buy and Cancel buttons. A price of 0 gets only OK, which registers
        // the fixed receipt "No purchase required" with the billing manager and never opens the
        // purchase screen.
        if(selectedPaymentMethod.price != 0) {
	        confirmDialog.setButton(buyText, new DialogInterface.OnClickListener() {
	        	public final void onClick(DialogInterface dialog, int which) {
	        		// selectedPaymentMethod is read when Buy is pressed, not when the dialog is
	        		// built.
	        		Intent intent = IntentReceivers.startActivityWithReceivers(ShopPaymentActivity.this, ShopPurchaseInProgressActivity.class);
	        		try {
	        			IntentReceivers.putSerialized(intent, "PaymentMethod", selectedPaymentMethod);
					} catch (IOException e) {
						e.printStackTrace();
					}
	        		startActivityForResult(intent, 0);
	        	}

	        });
	
			confirmDialog.setButton2(cancelText, new DialogInterface.OnClickListener() {
	        	public final void onClick(DialogInterface dialog, int which) {
	        		dialog.dismiss();
	        	}
	
	        });
        } else {
        	confirmDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.BUTTON_OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String receipt = "No purchase required"; 
					AppContext.getInstance().getBillingManager().registerReceipt(receipt, selectedPaymentMethod, ShopPaymentActivity.this, null);
				}
        	});
        }
        	
        // The dialog is shown whichever set of buttons it received.
        confirmDialog.show();
	}
}
