/*
 * Shows the user's profile (login text, phone number, e-mail) and lets the user save a new e-mail
 * address through a billing request. Each dialog has an "up" flag that is written to the saved
 * instance state, and the dialog itself is dismissed there. updateViews reads the flags to rebuild
 * whichever dialogs were showing. Requests report back through onRequestFinished: type 16 carries
 * a ProfileResponse, which becomes the credentials text, e-mail and phone number and triggers a
 * redraw; type 58 carries the message for the profile-updated dialog. onRequestStatus only
 * dismisses the progress dialog and defers to the base class.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.sound.AppContext;
import se.pridatra.route.ProfileResponse;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.map.TextUtil;

/**
 * Shows the user's profile and lets the user update the e-mail address.
 *
 */
public class MyProfileActivity extends BaseActivity implements RequestListener {
    
	/**
	 * Each flag records whether its dialog is showing; onSaveInstanceState stores it and
	 * updateViews recreates the dialog when it is set.
	 */
	private boolean registerPhoneDialogUp = false;
	boolean progressDialogUp = false;
	boolean profileUpdatedDialogUp = false;
	boolean emailInvalidDialogUp = false;
	
	/**
	 * Kept so the profile-updated dialog can be rebuilt with the same text after recreation.
	 */
	private String profileUpdatedMessage = "";
	/**
	 * Multi-line text built from a ProfileResponse in onRequestFinished, or taken from the
	 * "credentials" intent extra.
	 */
	private String credentials = null;
	String email = null;
	private String phoneNr = null;
	
	private AlertDialog registerPhoneDialog = null;
	private AlertDialog profileUpdatedDialog = null;
	private AlertDialog emailInvalidDialog = null;
	ProgressDialog progressDialog = null;
	
	/**
	 * When set, back opens ShowMapActivity instead of the default back action.
	 */
	boolean goToHome = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(ensureInitialized()) {
			setContentView(R.layout.activity_my_profile);
	
			setTitle(getString(R.string.MOBILE_SHOP_MY_PROFILE));
			// Restored first, so the intent values read below win; goToHome from the bundle is
			// replaced by the intent extra whenever an intent is present.
			if (savedInstanceState != null) {
				registerPhoneDialogUp = savedInstanceState.getBoolean("RegisterPhoneDialogIsUp");
				progressDialogUp = savedInstanceState.getBoolean("ProgressDialogIsUp");
				profileUpdatedDialogUp = savedInstanceState.getBoolean("ProfileUpdatedDialogIsUp");
				emailInvalidDialogUp = savedInstanceState.getBoolean("EmailInvalidDialogIsUp");
				profileUpdatedMessage = savedInstanceState.getString("ProfileUpdatedMessage");
				goToHome = savedInstanceState.getBoolean("goToHome");
			}
				
			Intent intent = getIntent();
			if(intent != null){
				credentials = intent.getStringExtra("credentials");
				phoneNr = intent.getStringExtra("phoneNr");
				email = intent.getStringExtra("email");
				goToHome = intent.getBooleanExtra("goToHome", false);
			}

			// A request of type 1 is created with this activity as listener; its result is handled
			// in onRequestFinished.
			if(intent != null && intent.getBooleanExtra("makeRequest", false)){
				BillingHelper request = BillingManager.createRequest(this, 1, (RequestListener)this);
				showSpinnerAndCancel(null, TextUtil.getText(323), request);	
			}
			
			updateViews();
	
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(!initialized) {
			if(!ensureInitialized()) {
			}
		}
		else {
			return;
		}
	}
	
	final void updateViews() {
		Button phoneButton = (Button)findViewById(R.id.phone_button);
		// The phone registration button and text are always hidden; the header and number appear
		// only when a non-blank phone number is known.
		phoneButton.setVisibility(View.GONE);
		TextView phoneText = (TextView)findViewById(R.id.phone_text);
		phoneText.setVisibility(View.GONE);

		final View headerView = findViewById(R.id.header1);
		final TextView phoneNrView = (TextView)findViewById(R.id.phone_number);
		
		if (phoneNr != null && phoneNr.trim().length() > 0) {
			headerView.setVisibility(View.VISIBLE);
			phoneNrView.setVisibility(View.VISIBLE);
			phoneNrView.setText(phoneNr);
		}
		else {
			headerView.setVisibility(View.GONE);
			phoneNrView.setVisibility(View.GONE);
		}

		final TextView loginView = (TextView)findViewById(R.id.login_text);
		
		if (credentials != null && credentials.trim().length() > 0) {
			loginView.setText(credentials);
		}
		
		final EditText emailField = (EditText)findViewById(R.id.email_edit);
		if (email != null && email.trim().length() > 0) {
			emailField.setText(email);
		}
		else {
			// Cleared explicitly so a null or blank e-mail from a response replaces any earlier
			// text.
			emailField.setText("");
		}
			
		if (registerPhoneDialogUp) {
			final String message = getString(R.string.ACTIVATION_ALLOW_X_TO_SEND_AN_SMS_IN_ORDER_TO_USE_ALL_FUNCTIONALITY_IN_X);
		
			registerPhoneDialog = createDialogWithListener(getString(R.string.BUTTON_REGISTER_PHONE_NO), message, R.string.BUTTON_CANCEL,
				new DialogInterface.OnClickListener() {
					public final void onClick(final DialogInterface dialog, final int which) {
						dismissRegisterPhoneDialog();
					}
				}
			);
	
			registerPhoneDialog.setButton(getString(R.string.INFO_ALLOW), new DialogInterface.OnClickListener() {
				public final void onClick(final DialogInterface dialog, final int which) {
					AppContext.getInstance().settings.setPhoneRegistrationAllowed(true);
					dismissRegisterPhoneDialog();
				}
			});
	
			// Skipped while finishing, and any failure from show is swallowed so a dialog restored
			// late cannot crash the screen.
			if (!isFinishing()) {
				try {
					registerPhoneDialog.show();
				} catch (Throwable t) {
				}
			}
				
		}
		
		if (progressDialogUp) {
			// Recreate the request object as we only save the progressdialog.
			BillingHelper helper = BillingHelper.createSetEmailRequest(null, emailField.getText().toString(), this);
			
			showProgressDialog(null, getString(R.string.GENERAL_UPDATING_PROFILE), helper);
		}

		if (profileUpdatedDialogUp) {
			showProfileUpdatedDialog();
		}
		
		if (emailInvalidDialogUp) {
			showEmailInvalidDialog();
		}
		
		final Button saveButton = (Button)findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// An empty field is accepted and sent as the new address; a non-empty one must
				// pass TextUtil.isValidEmail, otherwise the invalid dialog is shown and flagged.
				if (emailField.getText().length() == 0 || TextUtil.isValidEmail(emailField.getText().toString())) {
					email = emailField.getText().toString();
					runOnUiThread(new Runnable() {
						public void run() {
							((EditText)findViewById(R.id.email_edit)).setText(email);
						}
					});
					BillingHelper helper = BillingHelper.createSetEmailRequest(null, emailField.getText().toString(), MyProfileActivity.this);
					showProgressDialog(null, getString(R.string.GENERAL_UPDATING_PROFILE), helper);
					progressDialogUp = true;
		
				}
				else {
					showEmailInvalidDialog();
					emailInvalidDialogUp = true;
				}
					
			}
		});
	}
	
	/**
	 * Flags are written before the dismiss calls below, because each dismiss resets its flag to
	 * false.
	 */
	protected void onSaveInstanceState(Bundle outState) {
		outState.putBoolean("RegisterPhoneDialogIsUp", registerPhoneDialogUp);
		outState.putBoolean("ProgressDialogIsUp", progressDialogUp);
		outState.putBoolean("ProfileUpdatedDialogIsUp", profileUpdatedDialogUp);
		outState.putBoolean("EmailInvalidDialogIsUp", emailInvalidDialogUp);
		outState.putString("ProfileUpdatedMessage", profileUpdatedMessage);
		
		dismissRegisterPhoneDialog();
		dismissProgressDialog();
		dismissProfileUpdatedDialog();
		dismissEmailInvalidDialog();
			
		outState.putBoolean("goToHome", goToHome);

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public final void onRequestStatus(final BillingHelper request, final int code, final byte type, final Object data) {
		// Any status event ends the spinner before the base class handles the event.
		dismissProgressDialog();
		progressDialogUp = false;
        	
		super.handleServiceEvent(request, code, type, data);
	}

	public final void showEmailInvalidDialog() {
    	emailInvalidDialog = createDialogWithListener(null, getString(R.string.INFO_PLEASE_ENTER_A_VALID_EMAIL_ADRESS), R.string.BUTTON_OK,
    		new DialogInterface.OnClickListener() {
    			public final void onClick(final DialogInterface dialog, final int which) {
        			dismissEmailInvalidDialog();
    			}
    		}
       	);

		if (!isFinishing()) {
			try {
				emailInvalidDialog.show();
			} catch (Throwable t) {
			}
		}
	}
	
	public final void showProfileUpdatedDialog() {
		profileUpdatedDialog = new AlertDialog.Builder(this).create();
		profileUpdatedDialog.setMessage(profileUpdatedMessage);
		profileUpdatedDialog.setButton(getString(R.string.BUTTON_OK), new DialogInterface.OnClickListener() {
			public final void onClick(final DialogInterface dialog, final int which) {
				dismissProfileUpdatedDialog();
			}
		});

		if (!isFinishing()) {
			try {
				profileUpdatedDialog.show();
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Cancelling cancels the request, closes the dialog and clears the flag, so the dialog is not
	 * recreated later.
	 */
	final void showProgressDialog(String title, String message, final BillingHelper request){
		progressDialog = showSpinnerDialog(MyProfileActivity.this, title, message, false /*indeterminate*/,
				true /*cancelable*/, new DialogInterface.OnCancelListener() {
	            public final void onCancel(DialogInterface dialog) {
	        		// Cancels the request.
	                request.cancel();
					// Dismiss the dialog
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					
					progressDialogUp = false;
	            }
	        }
		);
	}
	
	/**
	 * Safe to call repeatedly: the reference is nulled after dismissing and the flag is always
	 * reset, even when no dialog exists.
	 */
	final void dismissRegisterPhoneDialog() {
		if (registerPhoneDialog != null) {
			registerPhoneDialog.dismiss();
			registerPhoneDialog = null;
		}
		registerPhoneDialogUp = false;
	}
	
	private void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		progressDialogUp = false;
	}
	
	final void dismissProfileUpdatedDialog() {
		if (profileUpdatedDialog != null) {
			profileUpdatedDialog.dismiss();
			profileUpdatedDialog = null;
		}
		profileUpdatedDialogUp = false;
	}
	
	final void dismissEmailInvalidDialog() {
		if (emailInvalidDialog != null) {
			emailInvalidDialog.dismiss();
			emailInvalidDialog = null;
		}
		emailInvalidDialogUp = false;
	}
		
    @Override
    public final void onRequestFinished(final BillingHelper req, final int type, final Object obj) {
    	
    	switch(type) {
    	// The profile text always starts with the account's user id, followed only by the
    	// non-empty info, login and password values; the views are then redrawn on the UI thread.
    	case 16:
    		{
    			dismissProgressDialog();
    			
    			ProfileResponse resp = (ProfileResponse)obj;
    			StringBuffer buf = new StringBuffer();
    			buf.append(getString(R.string.GENERAL_USER_ID) + ": " + AppContext.getInstance().account.getUserId());
    			buf.append("\n\n");
    			
    			if (resp.getInfo() != null && resp.getInfo().length() > 0) {
    				buf.append(resp.getInfo());
    				buf.append("\n");
    			}
    			if (resp.getLogin() != null && resp.getLogin().length() > 0) {
    				buf.append(getString(R.string.GENERAL_LOGIN) + ": " + resp.getLogin());
    				buf.append("\n");
    			}
    			if (resp.getPassword() != null && resp.getPassword().length() > 0) {
    				buf.append(getString(R.string.GENERAL_PASSWORD) + ": " + resp.getPassword());
    			}
    			
    			credentials = buf.toString();
    			email = resp.getEmail();
    			phoneNr = resp.getPhoneNumber();
    			
    			runOnUiThread(new Runnable() {
    				public void run() {
    					updateViews();
    				}
    			});
    			
    			
    			break;
    		}
    	case 58:
    		{
    			dismissProgressDialog();
    			
    			// The message is stored before showing so onSaveInstanceState can keep it, and the
    			// flag is set on the UI thread after the dialog is shown.
    			profileUpdatedMessage = (String)obj;
    			runOnUiThread(new Runnable() {
    				public void run() {
    					showProfileUpdatedDialog();
    					profileUpdatedDialogUp = true;
    				}
    			});
    			
    			break;
    		}
    	}
    	
    }
 
    @Override
    public void onBackPressed() {
    	// ShowMapActivity is started with the receivers from IntentReceivers, and this activity is
    	// not finished here.
    	if(goToHome){
    		Intent intent = IntentReceivers.startActivityWithReceivers(this, ShowMapActivity.class);
        	startActivity(intent);
    	}
    	else{
        	super.onBackPressed();
    	}
    }
    
}
