/*
 * Shows the purchase terms for one payment method and lets the user buy only once both checkboxes
 * are ticked. onCreate gets the PaymentMethod from the saved bundle or from ObjectRegistry and
 * picks a text resource by its product code. It fills the placeholder in that text and splits it
 * on bold tags into header and paragraph views, which it adds to the inner layout. The activity is
 * the click listener for both checkboxes and the buy button. onClick enables the button from the
 * checkbox states, and a click on the button opens a confirmation dialog that starts
 * ShopPurchaseInProgressActivity with the serialized method.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.map.TextUtil;
import se.pridatra.route.PaymentMethod;

public class ShopAdditionalInfoActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Set in onCreate and written out in onSaveInstanceState, so it survives recreation.
	 */
	private PaymentMethod paymentMethod;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ensureInitialized())
			return;
		
		// After recreation the method comes from the bundle; on first launch it is released from
		// ObjectRegistry under the key that ShopPaymentActivity put in the intent.
		if (savedInstanceState != null) {
			try {
				paymentMethod = (PaymentMethod)BundleSerializer.getSerializable(savedInstanceState, "PaymentMethod", PaymentMethod.class);
			} catch (IOException e) {}			
		} else
			paymentMethod = (PaymentMethod)ObjectRegistry.release(getIntent().getIntExtra("PaymentMethodKey", -1));
		
		setContentView(R.layout.activity_shop_additional_info);
		setTitle(R.string.MOBILE_SHOP_ADDITIONAL_INFO_HEADER);
		
		int resourceid = -1;
		// Two product codes have texts of their own; any other code gets the third text.
		if(paymentMethod.productCode.equals("1MonthNational")) {
			resourceid = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_1;
		} else if (paymentMethod.productCode.equals("1DayNational")) {
			resourceid = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_2;
		} else {
			resourceid = R.string.MOBILE_SHOP_ADDITIONAL_INFO_MAIN_TEXT_PROD_3;
		}
		
		String mainText = (String) getResources().getText(resourceid);
		
		// Puts the method's placeholder value into the text, then removes every remaining "$s".
		String mainTextFilledLM = TextUtil.fillPlaceholder(mainText, paymentMethod.placeholderValue);
		mainTextFilledLM = mainTextFilledLM.replace("$s", "");
		
		// The text must hold five bold sections; the part before the first <b> is dropped.
		// Sections 1 to 4 each read "title</b>\n body" and give a header plus a paragraph, while
		// section 5 gives only a header. E.g. "x<b>A</b>\nText a<b>B..." yields header A above
		// paragraph "Text a".
		String[] sections = mainTextFilledLM.split("<b>");

        addHeader(sections[1].split("</b>\n")[0]);
        addParagraph(sections[1].split("</b>\n")[1]);
        
        addHeader(sections[2].split("</b>\n")[0]);
        addParagraph(sections[2].split("</b>\n")[1]);
        
        addHeader(sections[3].split("</b>\n")[0]);
        addParagraph(sections[3].split("</b>\n")[1]);

        addHeader(sections[4].split("</b>\n")[0]);
        addParagraph(sections[4].split("</b>\n")[1]);

        addHeader(sections[5].split("</b>")[0]);
        
        // Sets the links in the text fields.
        String linkText1 = (String) getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_LINK_1);
        String linkText2 = (String) getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_LINK_2);

        // HTML anchor text plus LinkMovementMethod lets a tap on the link text open its target.
        TextView textView = (TextView) findViewById(R.id.link1);
        textView.setText(Html.fromHtml("<a href=\"http://www.shop-terms.example/agb/direkt?AGBID=2121\">" + linkText1 + " </a>"));
        textView.setMovementMethod(LinkMovementMethod.getInstance()); 
        

        textView = (TextView) findViewById(R.id.link2);
        textView.setText(Html.fromHtml("<a href=\"http://www.shop-terms.example/agb/direkt?AGBID=1313\">" + linkText2 + "</a>"));
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        
        // Handles the checkbox complete side information.
        CheckBox checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
        CheckBox checkBox2 = (CheckBox) findViewById(R.id.checkbox2);
        
        String checkBoxtext1 = (String) getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_BOX_1);
        String checkBoxtext2 = (String) getResources().getText(R.string.MOBILE_SHOP_ADDITIONAL_INFO_BOX_2);
		
        checkBox1.setText(checkBoxtext1);
        checkBox2.setText(checkBoxtext2);
        
        // Both checkboxes and the button share onClick, which is the only place the button's
        // enabled state changes after the layout sets its initial state.
        checkBox1.setOnClickListener(this);
        checkBox2.setOnClickListener(this);
        
        Button button1 = (Button) findViewById(R.id.button1);
        button1.setOnClickListener(this);
	}

	/**
	 * A write failure is ignored and leaves the key out of the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (paymentMethod != null) {
			try {
				BundleSerializer.putSerializable(outState, "PaymentMethod", paymentMethod);
			} catch (IOException e) {}
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Adds a plain text view indented by 9 dp, converted to pixels for the screen's density; views
	 * are appended, so the order of calls in onCreate is the order on screen.
	 */
	private void addParagraph(String content) {
		TextView textView = new TextView(this);
        LinearLayout innerLayout = (LinearLayout) findViewById(R.id.shop_inner);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics()), 0, 0, 0);
        textView.setLayoutParams(params);
        textView.setText(content);
        innerLayout.addView(textView);
	}
	
	/**
	 * Inflates the header with the inner layout as parent only for its layout params, sets the
	 * title, and then appends the header.
	 */
	private void addHeader(String title) {
		LinearLayout innerLayout = (LinearLayout) findViewById(R.id.shop_inner);
		LayoutInflater mInflater = getLayoutInflater();
		View header = mInflater.inflate(R.layout.composite_header_with_line, innerLayout, false);
		TextView textView = (TextView) header.findViewById(R.id.headerTextView);
		textView.setText(title);
		innerLayout.addView(header);
	}

	@Override
	public void onClick(View view) {
		// The views are looked up again on every click instead of being kept in fields.
		CheckBox checkBox1 = (CheckBox) findViewById(R.id.checkbox1);
        CheckBox checkBox2 = (CheckBox) findViewById(R.id.checkbox2);
        Button myButton = (Button) findViewById(R.id.button1);
        if (view == myButton) {
        	final PaymentMethod method = paymentMethod;
        	
        	String buyText = ShopAdditionalInfoActivity.this.getResources().getText(R.string.GENERAL_BUY).toString();
        	String cancelText = ShopAdditionalInfoActivity.this.getResources().getText(R.string.BUTTON_CANCEL).toString();
        	
        	// A method's own confirm message has its literal backslash-n sequences removed; a
        	// method without one gets the standard confirmation text.
        	String confirmMsg = 
        		method.confirmMessage == null ? 
        				getString(R.string.CONFIRM_PURCHASE_MESSAGE) : 
        				method.confirmMessage.replace("\\n", ""); 
        	
        	AlertDialog.Builder builder = createDialogBuilder(null, confirmMsg);
			// alertDialog is not declared in this class, so it is a field of BaseActivity.
			alertDialog = builder.create();
			
			// Buy serializes the method into the intent; if that fails, the stack trace is printed
			// and the purchase screen still starts.
			alertDialog.setButton(buyText, new DialogInterface.OnClickListener() {
        		public final void onClick(DialogInterface dialog, int which) {
        			Intent intent = IntentReceivers.startActivityWithReceivers(ShopAdditionalInfoActivity.this, ShopPurchaseInProgressActivity.class);
        			try {
        				IntentReceivers.putSerialized(intent, "PaymentMethod", method);
					} catch (IOException e) {
						e.printStackTrace();
					}
        			startActivityForResult(intent, 0);
        		}

        	});
			
			alertDialog.setButton2(cancelText, new DialogInterface.OnClickListener() {
        		public final void onClick(DialogInterface dialog, int which) {
        			dialog.dismiss();
        		}

        	});

        	alertDialog.show();        	
        	
        } else { 
	        // Any click that is not on the button is on a checkbox, and the button stays enabled
	        // only while both boxes are checked.
	        if (checkBox1.isChecked() && checkBox2.isChecked()) {
	        	myButton.setEnabled(true);
	        } else {
	        	myButton.setEnabled(false);
	        }
        }
	}
}
