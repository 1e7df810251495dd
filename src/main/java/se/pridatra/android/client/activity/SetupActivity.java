package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.sound.AppContext;
import se.pridatra.sound.AppSettings;
import se.pridatra.sound.request.Account;

/**
 * The first start: shows the server's terms of use and, when the user accepts them, registers
 * the account with the server; then setup is complete and the app goes on to the screen it was
 * started for ("overrideIntent", else the home map). State 2 (registered, setup not complete)
 * only asks for the terms; state 4 (the server dropped the account) registers a new account.
 * The account's replies arrive through the purchase callbacks (PurchaseListener).
 */
public final class SetupActivity extends BaseActivity {
    private TextView text;
    private Button accept;
    private ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initializeCore(false)) {
            return;
        }
        setContentView(R.layout.activity_setup);
        setTitle(R.string.SETUP_TERMS_TITLE);
        text = (TextView) findViewById(R.id.setup_text);
        progress = (ProgressBar) findViewById(R.id.setup_progress);
        accept = (Button) findViewById(R.id.setup_accept);
        accept.setEnabled(false);
        accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accept.setEnabled(false);
                progress.setVisibility(View.VISIBLE);
                if (account().isRegistered()) {
                    onSetupCompleted();
                } else {
                    account().register();
                }
            }
        });
        if (getIntent().getShortExtra("state", (short) 0) == 4) {
            account().clear();
        }
        account().requestTerms();
    }

    @Override
    protected void onResume() {
        super.onResume();
        attachDelegates();
    }

    private static Account account() {
        return AppContext.getInstance().account;
    }

    /** The terms are shown: the user may accept them. */
    public void onSetupReady() {
        progress.setVisibility(View.GONE);
        accept.setEnabled(true);
    }

    public void showSetupResult(String result) {
        text.setText(result);
    }

    /** An option the server offers for the setup, as marked-up text under the terms. */
    public void handleSetupOption(String option) {
        text.append("\n\n");
        text.append(Html.fromHtml(option));
    }

    public void showError(String message) {
        onSetupReady();
        showAlertDialog(null, message);
    }

    /** The server no longer knows the account, and its data is cleared: accepting registers anew. */
    public void onPaymentDataCleared() {
        account().clear();
        onSetupReady();
    }

    public void onSetupCompleted() {
        AppSettings settings = AppSettings.getInstance();
        settings.setupComplete = true;
        settings.save();
        Intent next = getIntent().getParcelableExtra("overrideIntent");
        if (next == null) {
            next = new Intent(this, ShowMapActivity.class);
        }
        next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(next);
        finish();
    }

    /** A purchase made during setup is done: setup is complete too. */
    public void onPurchaseCompleted() {
        onSetupCompleted();
    }
}
