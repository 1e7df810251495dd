/*
 * Shows a list of subscription proposals for one product category, with footer sections built from
 * the category's footer text, and sends a tapped proposal on to a payment step. The data comes
 * from one of three places: the state retained across a configuration change, objects released
 * from ObjectRegistry under integer keys in the launching intent, or, when neither gives both a
 * category and proposals, a BillingManager request whose onResult picks a region and fills the
 * list. showProducts builds the adapter, footer and click handling, and onResult calls it through
 * runOnUiThread. buyNavigate and dialogHeader hold the text of an open message dialog so that
 * onSaveInstanceState and onCreate can show it again after recreation.
 */
package se.pridatra.android.client.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.PurchaseResultCallback;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.route.PaymentMethod;
import se.pridatra.route.ProductCategory;
import se.pridatra.route.ProfileResponse;
import se.pridatra.route.SubscriptionProposal;

public class ShopProductActivity extends BaseActivity implements PurchaseResultCallback {

	private CompositeAdapter adapter;
	private ListView listView;
	private LinearLayout footerView;
	
	/**
	 * Header and message of the dialog shown for a single type-0 payment method; buyNavigate is
	 * non-null only while that dialog should be visible, and its OK button clears it.
	 */
	String dialogHeader = null;
	String buyNavigate = null;
	/**
	 * The loaded proposals, category and region subtitle; onRetainNonConfigurationInstance keeps
	 * them across a rotation, and showProducts reads them to fill the list.
	 */
	private SubscriptionProposal[] subscriptionProposals = null;
	private ProductCategory productCategory = null;
	private String subtitle = null;
	/**
	 * Category id used when the data must be loaded; onResult looks the category up by it, and it
	 * is saved while productCategory is still null.
	 */
	private String categoryId = null;
	
	/**
	 * Set from the launching intent's extra and read once by onStart, which chooses the analytics
	 * event from it.
	 */
	private boolean fromNotification = false;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!ensureInitialized())
			return;
		setContentView(R.layout.activity_shop_product);
		
		listView = (ListView)findViewById(android.R.id.list);
		adapter = new CompositeAdapter(ShopProductActivity.this, R.layout.composite_list_item_level_2_with_arrow_no_icon);
		
		// A non-null value is the ProductActivityState returned by
		// onRetainNonConfigurationInstance, so a rotation keeps the loaded data without sending a
		// new request.
		ProductActivityState activityState = (ProductActivityState) getLastNonConfigurationInstance();
		if (activityState != null) {
			productCategory = activityState.getProductCategory();
			subscriptionProposals = activityState.getSubscriptionProposals();
			subtitle = activityState.getSubtitle();
		}
		else {
			// extract data from intents
			Intent intent = getIntent();
			
			fromNotification = intent.getBooleanExtra("com.pridatra.extra.NOTIFICATION_LAUNCH", false);
			
			int id = intent.getIntExtra("ProductCategoryKey", -1);
			// Each key is the integer the launcher registered with ObjectRegistry; if the category
			// or the proposals come back null, the loading branch below runs instead.
			productCategory = (ProductCategory)ObjectRegistry.release(id);
			id = intent.getIntExtra("SubscriptionProposalsKey", -1);
			subscriptionProposals = (SubscriptionProposal[]) ObjectRegistry
					.release(id);
			id = intent.getIntExtra("subtitle", -1);
			subtitle = (String) ObjectRegistry.release(id); 
		}
		
		if (productCategory != null && subscriptionProposals != null) {
			// populate the list from the extracted data 
			showProducts(productCategory, subscriptionProposals, subtitle);
		}
		else {
			// no data available, load it using an intent key
			String catId = savedInstanceState != null ? savedInstanceState.getString("productCategory") : getIntent().getStringExtra("categoryId");
			// The id comes from the "productCategory" string written by onSaveInstanceState, or on
			// first launch from the "categoryId" extra that putCategoryId sets.
			categoryId = catId;
			// This activity is both the context and the PurchaseResultCallback, so the loaded
			// response arrives in onResult.
			BillingManager.getInstance().requestPurchase(ShopProductActivity.this, ShopProductActivity.this);
		}
		
		if (savedInstanceState != null) {
			buyNavigate = savedInstanceState.getString("BuyNavigate");
			dialogHeader = savedInstanceState.getString("DialogHeader");
			// The message dialog is reopened only when buyNavigate was still set at save time,
			// meaning its OK button had not been pressed.
			if (buyNavigate != null) {
				showMessageDialog(dialogHeader, buyNavigate);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (initialized || ensureInitialized()) {
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		Map<String,String> flurryStartParams = new HashMap<String,String>();
		// onStart runs after onCreate, so while data is still loading productCategory is null and
		// the category is logged as "N/A"; fromNotification is reset so a later restart logs an
		// ordinary view.
		if (fromNotification) {
			flurryStartParams.put("Category", productCategory != null ? productCategory.toString() : "N/A");
			FlurryAgent.logEvent("Opened product list from push notification", flurryStartParams);
			fromNotification = false;
		}
		else {
			flurryStartParams.put("Category", productCategory != null ? productCategory.toString() : "N/A");
			FlurryAgent.logEvent("Shop product list viewed", flurryStartParams);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("BuyNavigate", buyNavigate);
		outState.putString("DialogHeader", dialogHeader);
		// A loaded category's own id takes precedence over the pending categoryId, and either one
		// lets onCreate reload the data after process death.
		if (productCategory != null) {
			outState.putString("productCategory", productCategory.getId());
		} else if (categoryId != null) {
			outState.putString("productCategory", categoryId);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Launchers call this to make onCreate load the category by id instead of reading registry
	 * keys.
	 */
	public static void putCategoryId(Intent intent, String catId) {
		intent.putExtra("categoryId", catId);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		return new ProductActivityState(this, subscriptionProposals, productCategory, subtitle);
	}

	private void showMessageDialog(final String header, final String message) {
		// OK clears buyNavigate so that onSaveInstanceState no longer records the dialog and it is
		// not shown again after recreation.
		createDialogWithListener(header, message, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				buyNavigate = null;
			}
		}).show();
	}

	/**
	 * Adds one ProductListItem per proposal to the adapter; the adapter is not cleared first, so
	 * each call appends to what is already there.
	 */
	private void showProducts(final ProductCategory productCategory, final SubscriptionProposal[] subscriptionProposals, final String subtitle) {
		boolean add = false;

		final ProductListItem[] items = new ProductListItem[subscriptionProposals.length];
        for (int i = 0; i < subscriptionProposals.length; i++) {
        	items[i] = new ProductListItem(this, subscriptionProposals[i]);
        	adapter.add(items[i]);
		}
		
		footerView = (LinearLayout)getLayoutInflater().inflate(R.layout.product_list_footer, listView, false);
		
		if (footerView != null && productCategory != null) {
			for (int i = 0; i < footerView.getChildCount(); i++) {
				final View footerViewChild = footerView.getChildAt(i);
				// The footer layout's own children are hidden, and only the sections parsed below
				// are shown.
				footerViewChild.setVisibility(View.GONE);
			}

			final String footerInfo = productCategory.getFooterInfo();
			// Example: "Intro<b>Terms</b>\nPay monthly<b>Note</b>\n" splits into "Intro",
			// "Terms</b>\nPay monthly" and "Note</b>\n"; index 0, the text before the first <b>,
			// is skipped, "Terms" becomes a header with the text "Pay monthly", and "Note" becomes
			// a header alone, because split drops trailing empty strings.
			final String[] footerInfoList = footerInfo.split("<b>");
			for (int i = 1; i < footerInfoList.length; i++) {
				final String[] line = footerInfoList[i].split("</b>\n");
				
				final LinearLayout headerView = (LinearLayout)getLayoutInflater().inflate(R.layout.composite_header_with_line, footerView, false);
				TextView header = (TextView)headerView.findViewById(R.id.headerTextView);
				header.setText(line[0]);
				footerView.addView(headerView);

				if (line.length > 1) {
					final TextView text = (TextView)getLayoutInflater().inflate(R.layout.shop_product_footer_text, footerView, false);
					text.setText(line[1].trim());
					footerView.addView(text);
				}
			}
			add = true;
		}
		
		if (add) {
			// The footer is added before setAdapter and is not selectable, so tapping it does
			// nothing.
			listView.addFooterView(footerView, null, false);
		}
		
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// This intent for ShopPaymentActivity is started only in the last branch, when
				// there is more than one payment method or none.
				Intent intent = IntentReceivers.startActivityWithReceivers(ShopProductActivity.this, ShopPaymentActivity.class);
				// A null item, such as the footer row, which was added with null data, ends the
				// click.
				ProductListItem subscriptionProposalItem = (ProductListItem) (parent.getItemAtPosition(position));
				if (subscriptionProposalItem == null) {
					return;
				}
				
				// Exactly one type-0 method only shows its message, exactly one type-11 method
				// goes straight to the purchase screen, any other single method asks for
				// confirmation first, and zero or several methods open the payment chooser.
				Vector paymentList = subscriptionProposalItem.getProposal() != null ? subscriptionProposalItem.getProposal().getPaymentMethods() : null;
				
				if (paymentList != null) {
					if (paymentList.size() == 1
							&& ((PaymentMethod) paymentList.get(0)).type == 0) {

						// Storing the message in buyNavigate lets the dialog be restored after
						// recreation until OK is pressed.
						final String msg = buyNavigate = ((PaymentMethod) paymentList
								.get(0)).message;
						dialogHeader = ((PaymentMethod) paymentList.get(0)).header;
						// A blank header is passed as null.
						showMessageDialog(dialogHeader.trim().equals("") ? null
								: dialogHeader, msg);

					} else if (paymentList.size() == 1) {

						final PaymentMethod paymentMethod = (PaymentMethod) paymentList
								.get(0);

						if (paymentMethod.type == 11) {

							Intent paypalIntent = IntentReceivers
									.startActivityWithReceivers(
											ShopProductActivity.this,
											ShopPurchaseInProgressActivity.class);
							try {
								// If serialization fails, the purchase screen still starts, but
								// without a "PaymentMethod" extra.
								IntentReceivers.putSerialized(paypalIntent,
										"PaymentMethod", paymentMethod);
							} catch (IOException e) {
								e.printStackTrace();
							}
							startActivityForResult(paypalIntent, 0);
						} else {
							final String buyText = getResources().getText(
									R.string.GENERAL_BUY).toString();
							final String cancelText = getResources().getText(
									R.string.BUTTON_CANCEL).toString();

							// replace removes the two-character sequence backslash-n, not real
							// newline characters.
							final String str = paymentMethod.message == null ? getString(R.string.CONFIRM_PURCHASE_MESSAGE)
									: paymentMethod.message.replace("\\n", "");
							alertDialog = createDialogBuilder(null, str).create();

							alertDialog.setButton(buyText,
									new DialogInterface.OnClickListener() {
										public final void onClick(
												final DialogInterface dialogInterface,
												final int i) {
											final Intent sndAppIntent = IntentReceivers
													.startActivityWithReceivers(
															ShopProductActivity.this,
															ShopPurchaseInProgressActivity.class);
											try {
												IntentReceivers
														.putSerialized(
																sndAppIntent,
																"PaymentMethod",
																paymentMethod);
											} catch (IOException e) {
												e.printStackTrace();
											}
											startActivityForResult(
													sndAppIntent, 0);
										}
									});
							alertDialog
									.setButton2(
											cancelText,
											new DialogInterface.OnClickListener() {
												public void onClick(
														final DialogInterface dialog,
														final int which) {
												}
											});
							alertDialog.show();
						}

					} else {
						PaymentMethod[] paymentMethods = new PaymentMethod[paymentList
								.size()];
						for (int i = 0; i < paymentList.size(); i++) {
							paymentMethods[i] = (PaymentMethod) paymentList.get(i);
						}
						// The array is handed over through ObjectRegistry; the payment activity
						// gets back only the integer key.
						intent.putExtra(
										"PaymentMethodsKey",
										ObjectRegistry
												.register(paymentMethods));
						intent.putExtra("Header", productCategory.getName());

						// Example: a proposal named "Month" with the price "49 kr" gives the
						// subtitle "Month - 49 kr".
						final String subtitle = subscriptionProposalItem
								.getProposal().name
								+ " - "
								+ subscriptionProposalItem.getProposal().price;

						intent.putExtra("Subtitle", subtitle);

						Map<String, String> flurryParamsPayment = new HashMap<String, String>();
						flurryParamsPayment.put("Product", productCategory.getName() + " " + subtitle);
						FlurryAgent.logEvent("Shop select payment", flurryParamsPayment);

						// Every purchase path uses request code 0.
						startActivityForResult(intent, 0);
					}
				}
			}
		});
		
		setTitle(productCategory != null ? productCategory.getName() : getResources().getString(R.string.MOBILE_SHOP_MY_SHOP));
		setTitleLabel(subtitle);
	}

	@Override
	public final void onResult(final ProfileResponse response) {
		dismissProgress();

		// Region choice: with the regions [A, B] and the default C, C is not listed, so A is used;
		// with the default B, B is used; with no regions, null is used.
		final Vector subtitles = response.getRegions();
		final String selectedSubtitle;
		if (subtitles == null || subtitles.size() == 0) {
			selectedSubtitle = null;
		} else {
			if (subtitles.contains(response.getDefaultRegion())) {
				selectedSubtitle = response.getDefaultRegion();
			} else {
				selectedSubtitle = (String) subtitles.get(0);
			}
		}

		final ProductCategory category = response.getCategory(categoryId, selectedSubtitle);
		final Vector vector = response.getSubscriptionProposals(category, selectedSubtitle);
		final SubscriptionProposal[] subs = new SubscriptionProposal[vector.size()];
        for (int i = 0; i < subs.length; i++) {
        	subs[i] = (SubscriptionProposal)vector.get(i);
		}
        // The fields are stored so that onSaveInstanceState and onRetainNonConfigurationInstance
        // keep the loaded data.
        productCategory = category;
        subscriptionProposals = subs;
        subtitle = selectedSubtitle;
        
		// onResult may be called off the UI thread, so building the list views is posted to it.
		runOnUiThread(new Runnable(){
			public void run() {
				showProducts(category, subs, selectedSubtitle);
			}
		});
	}
	
}
