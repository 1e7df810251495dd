/*
 * Builds the top-level search menu as a list of FindItem rows and opens the matching search screen
 * when a row is tapped. onCreate fills a CompositeAdapter with a places row plus person and
 * company rows gated by feature flags. The click listener reads the tapped row back from that
 * adapter and turns its id into an intent for FindPlacesActivity or FindGeneralActivity. A
 * launching intent can also ask for the search box to open at once.
 */
package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.flurry.android.FlurryAgent;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.IntentReceivers;
import se.pridatra.route.FeatureFlags;

public final class FindActivity extends LocalSearchBaseActivity {
    /**
     * Shared between onCreate, which fills it, and the click listener, which maps a tapped
     * position back to its FindItem.
     */
    CompositeAdapter  adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // When initialize() fails, no layout, adapter or listener is set up, so adapter stays
        // null.
        if (initialize()) {
              setContentView(R.layout.activity_find);
           setTitle(getString(R.string.BUTTON_FIND));

            final ListView listView = (ListView) findViewById(android.R.id.list);     

            adapter = new CompositeAdapter(this,
                    R.layout.composite_list_item_level_1_no_icon);

            adapter.add(new FindItem(this, "find_p_o_i_sic",
                    getString(R.string.BUTTON_PLACES), R.string.BUTTON_PLACES));
            // The rows depend on the flags, so the list has one to three entries; with only the
            // company flag set, company sits at position 1, which is why clicks resolve through
            // the adapter rather than fixed positions.
            if (FeatureFlags.personSearchEnabled) {
                adapter.add(new FindItem(this, "find_person_sic",
                        getString(R.string.BUTTON_PERSON),
                        R.string.BUTTON_PERSON));
            }
            if (FeatureFlags.companySearchEnabled) {
                adapter.add(new FindItem(this, "find_company_sic",
                        getString(R.string.BUTTON_COMPANY),
                        R.string.BUTTON_COMPANY));
            }

            listView.setAdapter(adapter);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                    @Override
                    public final void onItemClick(AdapterView parent,
                                                  View view,
                                                  int position,
                                                  long id){
                        final FindItem item = (FindItem)adapter.getItem(position);

                        // Each item carries the string id of its label, which selects the search screen
                        final Intent intent;
                        // The id is narrowed to int so it can be switched on against the R.string
                        // constants.
                        switch ((int) item.getId()) {
                            case R.string.BUTTON_PLACES:
                                intent = IntentReceivers.startActivityWithReceivers(FindActivity.this, FindPlacesActivity.class);
                                break;
                            // Every FindGeneralActivity case sets its own pair of activity
                            // behaviour and search mode on the intent, so the same screen runs in
                            // a different mode for each row.
                            case R.string.BUTTON_ADDRESS:
                                intent = IntentReceivers.startActivityWithReceivers(FindActivity.this, FindGeneralActivity.class);
                                BaseActivity.setActivityBehaviour(intent, 5);
                                IntentReceivers.putSearchMode(intent, 1);
                                break;
                            case R.string.BUTTON_INTERSECTION:
                                intent = IntentReceivers.startActivityWithReceivers(FindActivity.this, FindGeneralActivity.class);
                                BaseActivity.setActivityBehaviour(intent, 7);
                                IntentReceivers.putSearchMode(intent, 4);
                                break;
                            case R.string.BUTTON_COMPANY:
                                intent = IntentReceivers.startActivityWithReceivers(FindActivity.this, FindGeneralActivity.class);
                                BaseActivity.setActivityBehaviour(intent, 4);
                                IntentReceivers.putSearchMode(intent, 3);
                                break;
                            case R.string.BUTTON_PERSON:
                                intent = IntentReceivers.startActivityWithReceivers(FindActivity.this, FindGeneralActivity.class);
                                BaseActivity.setActivityBehaviour(intent, 6);
                                IntentReceivers.putSearchMode(intent, 2);
                                break;
                            case R.string.BUTTON_POSITION:
                                intent = IntentReceivers.startActivityWithReceivers(FindActivity.this, FindGeneralActivity.class);
                                BaseActivity.setActivityBehaviour(intent, 9);
                                IntentReceivers.putSearchMode(intent, 5);
                                break;
                            default:
                                // An id with no matching case leaves the intent null, and the tap
                                // then does nothing.
                                intent = null;
                                break;
                        }

                        if (intent != null) {
                            // Started for a result with request code 0.
                            FindActivity.this.startActivityForResult(intent, 0);
                        }
                    }
                });

            // The showOLS extra defaults to false, so the search box opens straight away only when
            // the launching intent sets it to true.
            if (getIntent() != null && getIntent().getBooleanExtra("showOLS", false)) {
            	onSearchRequested();
            }
        }
    }

    @Override
    protected final void onResume(){
        super.onResume();
        // Retries initialization when onCreate's attempt failed and stops early if it fails again.
        if (!initialized && !initialize()) {
            return;
        }
        
        
    }
    
    @Override
    public final void onBackPressed(){
        super.onBackPressed();
        // Logged after the default back handling has run.
        FlurryAgent.logEvent("Back from search page");
    }
}
