/*
 * Shows the name of the subscription to extend, sends the typed code and shows the server's
 * answer. onCreate takes the proposal out of ObjectRegistry and wires the send button, which opens
 * a cancellable spinner around the account's extension-code request. The public methods take the
 * answer. Each one first dismisses that spinner, then shows the extension text, clears the field
 * or opens an alert.
 */
package se.pridatra.android.client.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.ObjectRegistry;
import se.pridatra.route.SubscriptionProposal;
import se.pridatra.sound.AppContext;

/**
 * Extends a subscription (the SubscriptionProposal registered under ObjectRegistry.dataKey) with
 * a code the user types: the code goes to the server, and its answer comes back through the
 * purchase callbacks, the extension's text or the reason the code was refused.
 */
public final class EnterCodeActivity extends BaseActivity {
    private EditText code;
    private TextView result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ensureInitialized()) {
            return;
        }
        setContentView(R.layout.activity_enter_code);
        setTitle(R.string.ENTER_CODE_TITLE);
        // When release yields null, the name line keeps the text the layout gives it.
        SubscriptionProposal subscription = (SubscriptionProposal) ObjectRegistry.release(
                getIntent().getIntExtra(ObjectRegistry.dataKey, -1));
        if (subscription != null) {
            ((TextView) findViewById(R.id.enter_code_subscription)).setText(subscription.name);
        }
        code = (EditText) findViewById(R.id.enter_code_input);
        result = (TextView) findViewById(R.id.enter_code_result);
        ((Button) findViewById(R.id.enter_code_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = code.getText().toString().trim();
                // A blank or all-space code sends nothing and leaves the last result shown.
                if (text.length() > 0) {
                    // The previous answer is cleared so it is not read as this code's result.
                    result.setText(null);
                    showSpinnerAndCancel(null, getString(R.string.GENERAL_PLEASE_WAIT),
                            AppContext.getInstance().account.sendExtensionCode(text));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the front, not only after creation.
        attachDelegates();
    }

    /** The subscription is extended; the server's text tells how. */
    public void showExtensionResult(String message) {
        dismissProgress();
        result.setText(message);
    }

    public void onCodeVerified() {
        dismissProgress();
        // The field is emptied once the code has been accepted.
        code.setText(null);
    }

    public void showError(Object message) {
        dismissProgress();
        // String.valueOf turns any message object, null included, into text for the alert.
        showAlertDialog(null, String.valueOf(message));
    }

    public void showMessage(String title, String message) {
        dismissProgress();
        showAlertDialog(title, message);
    }
}
