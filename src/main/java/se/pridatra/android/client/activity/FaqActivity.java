/*
 * Shows a list of FAQ entries and opens the tapped entry's answer in FaqInfoActivity. On first
 * creation it sends a request through BillingHelper and shows a cancelable spinner. The result
 * arrives in onRequestFinished, which hands the array to showFaqs on the UI thread. The loaded
 * array is kept in faqs and written to the saved-state bundle, so a recreated activity rebuilds
 * the list from the bundle instead of requesting again. Both request callbacks, success and
 * status, dismiss the spinner.
 */
package se.pridatra.android.client.activity;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import java.io.IOException;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.BundleSerializer;
import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;
import se.pridatra.sound.logging.Logger.DebugLog;
import se.pridatra.route.Faq;

public class FaqActivity extends BaseActivity implements RequestListener {
	
	/**
	 * Non-null only while the request spinner is showing; dismissLoadingDialog clears it, so
	 * repeated dismissals do nothing.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Array last passed to showFaqs or restored from the bundle; null means nothing has loaded
	 * yet, which makes onCreate send a new request.
	 */
	private Faq[] faqs;
	private CompositeAdapter adapter;

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // All setup is skipped when ensureInitialized returns false.
        if (ensureInitialized()) {

            setContentView(R.layout.activity_faq);
            setTitle(getString(R.string.BUTTON_HELP));

            final ListView list = (ListView) findViewById(android.R.id.list);
            adapter = new CompositeAdapter(this, R.layout.composite_list_item_faq);

            // Restores a list saved by onSaveInstanceState; a read failure is only logged and
            // leaves faqs null, so the code below falls back to a fresh request.
            if (savedInstanceState != null) {
                try {
                    faqs = (Faq[]) BundleSerializer.getSerializableArray(savedInstanceState, "faqs", Faq.class);
                } catch (IOException e) {
                    DebugLog.error("faqs not found", e);
                }
            }
            if (faqs == null) {
                final BillingHelper billing = BillingHelper.getInstance(this);
                BillingHelper.createFaqRequest(this);
                // Cancelling the spinner cancels outstanding requests and closes the activity,
                // since there is nothing to show without the answers.
                loadingDialog = showSpinnerDialog(FaqActivity.this, null, getString(R.string.GENERAL_LOADING_HELP), false, true, new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        billing.cancelRequests();
                        finish();
                    }
                });
            } else {
                showFaqs(faqs);
            }

            // Attached after showFaqs may already have filled the adapter, so a restored list
            // appears immediately.
            list.setAdapter(adapter);

            list.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                    // Each row is a FaqItem wrapping one Faq, and only its answer string is passed
                    // on to FaqInfoActivity.
                    Faq faq = ((FaqItem) parent.getItemAtPosition(position)).getFaq();

                    Intent intent = IntentReceivers.startActivityWithReceivers(FaqActivity.this, FaqInfoActivity.class);
                    FaqInfoActivity.putAnswer(intent, faq.answer);

                    startActivityForResult(intent, 0);

                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries initialization if onCreate could not complete it.
        if (!initialized && !ensureInitialized()) {
            return;
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses the spinner before the activity goes away, so a pending dialog is not left
        // open.
        dismissLoadingDialog();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing is saved before the list loads, so an activity recreated at that point will
        // request again.
        if (faqs != null) {
            try {
                BundleSerializer.putSerializableArray(outState, "faqs", faqs);
            } catch (IOException e) {
            }
        }
        super.onSaveInstanceState(outState);
    }

    private void dismissLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public final void onRequestStatus(BillingHelper billing, int requestId, byte reason, Object errorExtra) {
        dismissLoadingDialog();
        super.handleServiceEvent(billing, requestId, reason, errorExtra);
    }

    @Override
    public final void onRequestFinished(BillingHelper billing, int requestId, Object object) {
        dismissLoadingDialog();
        // Only request id 51 with a Faq[] payload updates the list; any other id or payload type
        // just logs a warning.
        switch (requestId) {
        case 51:
            if (object instanceof Faq[]) {
                final Faq[] result = (Faq[])object;

                // Changes to the adapter are posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFaqs(result);
                    }
                });
                break;
            }
            // falls through: a payload of the wrong type is logged below

        default:
            DebugLog.warn("Received unexpected type");
            break;
        }
    }

    /**
     * Stores the array for state saving and appends one FaqItem per entry; it never clears the
     * adapter, so a second call lists entries twice, and an empty array leaves the list unchanged.
     */
    private void showFaqs(Faq[] faqs) {

        this.faqs = faqs;

        for (Faq faq : faqs) {
            adapter.add(new FaqItem(FaqActivity.this, faq));
        }

        adapter.notifyDataSetChanged();
    }
    
}
