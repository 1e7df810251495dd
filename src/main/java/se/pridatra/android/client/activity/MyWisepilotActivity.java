/*
 * Shows an account screen with a header text (account id and received byte count) and a list that
 * stays empty until a billing request answers. onCreate sends that request with a cancellable
 * spinner. On message 16, onRequestFinished stores the profile and, on the UI thread, adds the
 * fixed entries, the active subscriptions and an optional upgrade entry. Taps are routed by entry
 * id to the profile screen, the services screen, the license text, an upgrade dialog or a code
 * entry screen for a subscription. The license text is fetched on first use, and its reply,
 * message 29, caches it and shows it.
 */
package se.pridatra.android.client.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.BillingManager;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.map.TextUtil;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.io.ByteArrayReader;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.route.ProfileResponse;
import se.pridatra.route.SubscriptionProposal;

public class MyWisepilotActivity extends BaseActivity implements RequestListener {
	
	ProfileResponse profile;
	CompositeAdapter adapter;
	AlertDialog eulaDialog;
	String eulaText = "";
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// When the base class reports it is not initialized, the method returns before any layout
		// is set, so no field here is filled.
		if ( !ensureInitialized() )
			return;
		setContentView( R.layout.activity_my_wisepilot );

        // Setup layout
        setTitle(getString(R.string.MOBILE_SHOP_MY_WISEPILOT));
        ListView list = (ListView) findViewById(android.R.id.list);
        TextView mywpText = (TextView) findViewById(R.id.my_wisepilot_text);

        // Message 625 is formatted with the account id, and the received-data count follows on its
        // own line.
        String userText = TextUtil.formatMessage( 625, AppContext.getInstance().account.accountId) + "\n";
        String receivedMessage = getString( R.string.GENERAL_DATA_RECEIVED) + ": " + ByteArrayReader.getReceivedBytes();
        mywpText.setText( userText + receivedMessage);

        // Setup list
        adapter = new CompositeAdapter( this, R.layout.composite_list_item_level_1_no_icon);
        // This activity is passed as the listener, so the answer arrives in onRequestFinished;
        // until then the list below has no entries.
        BillingHelper request = BillingManager.createRequest(this, 1, this);
		showSpinnerAndCancel(null, TextUtil.getText(323), request);
		
        list.setAdapter( adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView< ? > parent, final View view, final int position, final long id) {

                // The ids 404, 405, 1102 and 1404 match the entries added in onRequestFinished;
                // any other id falls to default, where the entry is treated as a subscription.
                ListEntry entry = (ListEntry)parent.getItemAtPosition(position);
                switch (entry.getId()) {

                    case 404:
                        Intent intent = new Intent(MyWisepilotActivity.this, MyProfileActivity.class);
                        // The credentials and contact data come from the profile stored by
                        // onRequestFinished; phone and email are passed only when they are
                        // non-blank after trimming.
                        intent.putExtra("credentials", getCredentialsText());
                        if (profile.getPhoneNumber() != null && profile.getPhoneNumber().trim().length() > 0) {
                            intent.putExtra("phoneNr", profile.getPhoneNumber());
                        }
                        if (profile.getEmail() != null && profile.getEmail().trim().length() > 0) {
                            intent.putExtra("email", profile.getEmail());
                        }
                        startActivity(intent);
                        break;

                    case 405:
                        startActivity(new Intent(MyWisepilotActivity.this, MyServicesActivity.class));
                        break;

                    case 1102:
                    	// While eulaText still holds its initial value, a license request is sent
                    	// and this tap ends; the reply (message 29) then shows the dialog, and
                    	// later taps reuse the cached text.
                    	if (eulaText == "") {
                    		BillingHelper request = BillingHelper.createEulaRequest(MyWisepilotActivity.this);
                    		showSpinnerAndCancel(null, getString(R.string.GENERAL_PLEASE_WAIT), request);
                            return;
                    	}
                    	eulaDialog = createDialogWithListener(getString(R.string.ACTIVATION_EULA), eulaText, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // A failure to show the dialog is logged rather than thrown out of the
                        // click handler.
                        try {
                            eulaDialog.show();
                        }
                        catch ( Throwable t ) {
                        	Log.e( "MyWisepilotActivity", "Failed to show eula", t );
                        }
                    	break;
                        
                    case 1404:
                    	AppSettings settings = AppSettings.getInstance();
                        AlertDialog dlg = createConfirmDialog(settings.upgradeTitle, settings.upgradeMessage, R.string.BUTTON_CANCEL, null, R.string.BUTTON_DOWNLOAD, 
                                     new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            	// Pressing download sets upgradeAvailable to 0, so a later profile
                            	// answer no longer adds the upgrade entry; cancel has no listener.
                            	settings.upgradeAvailable = 0;
                            }
                        });
                    	dlg.show();
                    	break;

                    default:
                        intent = new Intent(MyWisepilotActivity.this, EnterCodeActivity.class);
                        // Only the key returned by ObjectRegistry.register travels in the intent,
                        // under ObjectRegistry.dataKey; the subscription object itself stays in
                        // the registry.
                        intent.putExtra(ObjectRegistry.dataKey, ObjectRegistry.register(entry.getSubscription()));
                        startActivity(intent);
                        break;
                }
            }
        });


    }
    
    /**
     * Builds the text handed to the profile screen: the user id line, a blank line, then info,
     * login and password, each only when non-empty. Info and login end with a newline and the
     * password does not, so no info, login "x" and an empty password give the id line, two
     * newlines, then "Login: x\n".
     */
    protected final String getCredentialsText() {
    	StringBuffer ctxt = new StringBuffer();
    	ctxt.append(getString(R.string.GENERAL_USER_ID) + ": " + AppContext.getInstance().account.getUserId());
    	ctxt.append("\n\n");
    	if (profile.getInfo() != null && profile.getInfo().length() > 0) {
    		ctxt.append(profile.getInfo());
    		ctxt.append("\n");
    	}
    	if (profile.getLogin() != null && profile.getLogin().length() > 0) {
    		ctxt.append(getString(R.string.GENERAL_LOGIN) + ": " + profile.getLogin());
    		ctxt.append("\n");
    	}
    	if (profile.getPassword() != null && profile.getPassword().length() > 0) {
    		ctxt.append(getString(R.string.GENERAL_PASSWORD) + ": " + profile.getPassword());
    	}
    	
    	return ctxt.toString();
    }
    
	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStart() {
		super.onStart();
        // One analytics event is logged on every start, including returns from the screens opened
        // here.
        FlurryAgent.logEvent("My WP page viewed");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Nothing is done while the base class has the screen blocked or uninitialized.
		if (blocked || !ensureInitialized())
			return;
		try {
			ListView listView = (ListView) findViewById( android.R.id.list);
			// Requesting layout makes the list measure itself again when the screen comes back; an
			// error here is only logged as a warning.
			listView.requestLayout();
		}
		catch ( Exception ex ) {
			Log.w( "MyWisepilotActivity", "Minor startup error", ex );
		}
	}


	@Override
	protected void onDestroy() {
		// A spinner left open by a pending request is closed before the activity is destroyed.
		dismissProgress();
		super.onDestroy();
	}

    @Override
    public final void onRequestFinished(BillingHelper request, int messageId, final Object data) {
        // Both handled messages post their work through runOnUiThread before they touch views or
        // the adapter; any other message id is ignored.
        switch (messageId) {
        case 16:
            runOnUiThread(new Runnable() {
				@Override
				public void run() {
		    		dismissProgress();
		            // The three fixed entries are added first, so they take positions 0 to 2 and
		            // the subscriptions follow them.
		            adapter.add(new ListEntry( MyWisepilotActivity.this, (short) 404, getString(R.string.MOBILE_SHOP_MY_PROFILE)));
		            adapter.add(new ListEntry( MyWisepilotActivity.this, (short) 405, getString(R.string.MOBILE_SHOP_SUBSCRIPTIONS)));
		            adapter.add(new ListEntry( MyWisepilotActivity.this, (short) 1102, getString(R.string.MOBILE_SHOP_LICENSE_INFORMATION)));

		            profile = (ProfileResponse) data;
		        	
		            int subscriptionCount = profile.getSubscriptions().size();
		            for ( int i=0; i < subscriptionCount; ++i) {
		            	SubscriptionProposal subscription = profile.getSubscriptions().elementAt( i);
		            	// Only subscriptions with status 1 get an entry, so statuses 1, 0 and 1
		            	// add two entries after the fixed ones.
		            	if (subscription.status == 1) {
		            		adapter.add(new ListEntry( MyWisepilotActivity.this, subscription));
		            	}
		            }
		            
		            AppSettings settings = AppSettings.getInstance();
		            // The upgrade entry, when present, is added after all subscriptions.
		            if (settings.upgradeAvailable > 0) {
		            	adapter.add(new ListEntry(MyWisepilotActivity.this, (short) 1404, getString(R.string.UPGRADE_AVAILABLE_TITLE)));
		            }

		            // The list is told once, after all additions, that its data changed.
		            adapter.notifyDataSetChanged();
				}
			});
        	break;

        case 29:
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
		            // The text is cached before the dialog is built, so later taps on the license
		            // entry show it without a new request.
		            eulaText = (String) data;
		    		dismissProgress();
		    		eulaDialog = createDialogWithListener(getString(R.string.ACTIVATION_EULA), eulaText, R.string.BUTTON_OK, new DialogInterface.OnClickListener() {

		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            });
		            try {
		    		    eulaDialog.show();
		    		}
		    		catch ( Throwable t ) {
		    			Log.e( "MyWisepilotActivity", "Failed to show eula", t );
		    		}
				}
			});
			break;

        default:
            break;
        }
    }

    @Override
    public final void onRequestStatus(BillingHelper request, int messageId, byte status,  Object details) {
    	// Every status event closes the spinner before the base class handles it.
    	dismissProgress();
    	super.handleServiceEvent(request, messageId, status, details);
    }


}
