package se.pridatra.android.client.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import org.microemu.android.se.pridatra.lp.Navigation.R;

import se.pridatra.android.client.util.CompositeAdapter;
import se.pridatra.android.client.util.RecyclableBitmap;
import se.pridatra.route.Category;
import se.pridatra.route.Destination;
import se.pridatra.sound.request.BillingHelper;
import se.pridatra.sound.request.RequestListener;

/**
 * Place categories, near the user, near a destination (putDestinationExtra) or along the route
 * (extra "alongRoute"). A category with sub-categories opens its level (LevelAdapter: all of it,
 * then each sub-category); picking one lists its places. The categories come from the server
 * once and are kept in Category.categories, which the search suggestions offer too.
 */
public class FindPlacesActivity extends LocalSearchBaseActivity implements RequestListener {
    ListView listView;
    /** The category whose level is shown, or null at the top level. */
    Category level;

    /** Searches near destination rather than near the user. */
    public static void putDestinationExtra(Intent intent, Destination destination) {
        putLocation(intent, destination);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!initialize()) {
            return;
        }
        setContentView(R.layout.activity_find_places);
        setTitle(getString(R.string.BUTTON_FIND_PLACES));
        Destination location = getLocation();
        if (location != null) {
            setTitleLabel(getString(R.string.BUTTON_FIND_PLACES) + " - " + location.getName());
        }
        listView = (ListView) findViewById(android.R.id.list);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Category c = (Category) parent.getItemAtPosition(position);
                if (level == null && c.subCategories != null) {
                    showLevel(c);
                } else {
                    showCategory(c);
                }
            }
        });
        if (Category.categories.length == 0) {
            showSpinnerAndCancel(null, getString(R.string.GENERAL_PLEASE_WAIT), BillingHelper.createCategoriesRequest(this));
        } else {
            showLevel(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!initialized && !initialize()) {
            return;
        }
    }

    /** Shows the top level (null) or the level of a category. */
    void showLevel(Category category) {
        level = category;
        if (category == null) {
            CompositeAdapter adapter = new CompositeAdapter(this, R.layout.composite_list_item_level_2_with_icon);
            adapter.addAll(Category.categories);
            listView.setAdapter(adapter);
        } else {
            listView.setAdapter(new LevelAdapter(this, category));
        }
    }

    @Override
    public void onBackPressed() {
        if (level != null) {
            showLevel(null);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestFinished(BillingHelper request, int code, Object result) {
        dismissProgress();
        Category[] loaded = (Category[]) result;
        for (Category c : loaded) {
            // LevelAdapter shows each sub-category's own icon.
            if (c.subCategories != null) {
                for (Category sub : c.subCategories) {
                    sub.image = RecyclableBitmap.fromResource(R.drawable.search_all);
                }
            }
        }
        Category.categories = loaded;
        showLevel(null);
    }

    @Override
    public void onRequestStatus(BillingHelper request, int code, byte status, Object data) {
        dismissProgress();
        handleServiceEvent(request, code, status, data);
    }
}
