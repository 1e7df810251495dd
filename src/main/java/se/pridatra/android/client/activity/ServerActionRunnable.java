/*
 * Runs on behalf of ServerActionHandler to carry out what a server reply asked for. It first
 * dismisses any open dialogs. Then each non-null field triggers its own step, in this order: show
 * a message, open the dialer, start a purchase, open a URL. Several steps can fire from one reply,
 * and null fields are skipped.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import se.pridatra.android.client.sound.PurchaseService;
import se.pridatra.sound.logging.Logger;

final class ServerActionRunnable implements Runnable
{
	//---------------------------------------------------------------------------
	// Constructors -------------------------------------------------------------
	//---------------------------------------------------------------------------
	
	ServerActionRunnable(ServerActionHandler owner, String message, String title, String phone, String productId, String productData, String url)
	{
		super();
		this.owner = owner;
		this.message = message;
		this.title = title;
		this.phone = phone;
		this.productId = productId;
		this.productData = productData;
		this.url = url;	
	}
	
	
	
	//---------------------------------------------------------------------------
	// Public methods -----------------------------------------------------------
	//---------------------------------------------------------------------------
	
	@Override
	public final void run()
	{
		// Dialogs are closed before anything new is shown, so a following message dialog does not
		// stack on an old one.
		owner.activity.dismissDialogs();
		if(message != null) owner.activity.showMessage(title, message);

		if(phone != null) {
			try {
				// ACTION_DIAL opens the dialer with the number filled in; the user still places
				// the call.
				Intent callIntent = new Intent(Intent.ACTION_DIAL);
				callIntent.setData(Uri.parse("tel:" + phone));
				owner.activity.startActivity(callIntent);
			}
			catch (Exception ex) {
				owner.activity.showError("Failed to make phone call");
				Log.e("BaseActivity", "Failed to invoke call", ex);
			}	
		}

		if(productId != null) {
			// The purchase service is the object held in Logger.purchaseService, cast to
			// PurchaseService.
			final PurchaseService p = (PurchaseService)Logger.purchaseService;
			p.purchase(productId, productData);			
		}

		if(url != null) {
			// The URL opens through ACTION_VIEW, so the system picks the app that handles it.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			owner.activity.startActivity(i);		
		}		
	}
	
	
	
	//---------------------------------------------------------------------------
	// Member variables ---------------------------------------------------------
	//---------------------------------------------------------------------------

	final ServerActionHandler owner;
	final String message;
	final String title;
	final String phone;
	final String productId;
	final String productData;
	final String url;
}
