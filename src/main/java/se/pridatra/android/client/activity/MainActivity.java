package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;

/**
 * The launcher. It starts the core behind the splash screen (StartupTask), then goes on to the
 * setup, or to the home map with the extras it was started with (a push message's
 * blackberry_url). It has no drawer and no menu, and is not kept in the back stack.
 */
public final class MainActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        intent = new Intent(this, ShowMapActivity.class);
        if (getIntent().getExtras() != null) {
            intent.putExtras(getIntent().getExtras());
        }
        // With the core already up there is no startup task to go on, so this goes on itself:
        // to setup (with the home intent to go on to after it), or home.
        if (initializeCore(false) && handleSetupRedirect(intent)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }
}
