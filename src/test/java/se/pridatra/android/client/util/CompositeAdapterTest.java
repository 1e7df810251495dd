/*
 * Exercises the list adapter with three kinds of rows: anonymous CompositeItem objects,
 * destinations added from an ItemList, and plain maps keyed by view id. It also checks that a
 * recycled row drops an icon set for an earlier item, and that BundleSerializer restores a
 * Destination array. Rows are built through getView with no parent, and their texts are read back
 * from the text1 and text2 views.
 */
package se.pridatra.android.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.android.se.pridatra.lp.Navigation.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.pridatra.route.Category;
import se.pridatra.route.Destination;
import se.pridatra.route.GeoPoint;
import se.pridatra.route.ItemList;
import se.pridatra.route.SearchResult;
import se.pridatra.sound.AppContext;

@RunWith(RobolectricTestRunner.class)
public class CompositeAdapterTest {

    /**
     * Reads a row's text1 TextView as a String; the id has to be present in that row's layout.
     */
    private static String text1(View row) {
        return ((TextView) row.findViewById(R.id.text1)).getText().toString();
    }

    @Test
    public void rowsTakeTheFirstItemsTypeAndItsLayout() throws Exception {
        AppContext.initialize(RuntimeEnvironment.getApplication());
        // The two-argument constructor takes the layout that every row here is inflated from.
        CompositeAdapter items = new CompositeAdapter(RuntimeEnvironment.getApplication(),
                R.layout.composite_list_item_level_2_with_icon);
        // The first item overrides getTitle and isSelectable; the second overrides only
        // getSubtitle, so the rest comes from CompositeItem's defaults.
        items.add(new CompositeItem() {
            public String getTitle() { return "Header"; }
            public boolean isSelectable() { return false; }
        });
        items.add(new CompositeItem() {
            public String getSubtitle() { return "Sub"; }
        });
        assertEquals("Header", text1(items.getView(0, null, null)));
        assertFalse(items.isEnabled(0));
        View second = items.getView(1, null, null);
        // The second item's default title shows as an empty text1, and its default selectability
        // leaves the row enabled.
        assertEquals("", text1(second));
        assertEquals("Sub", ((TextView) second.findViewById(R.id.text2)).getText().toString());
        assertTrue(items.isEnabled(1));

        ItemList found = new ItemList();
        // A Destination of type byte 4 with no address and a position.
        found.destinations.add(new Destination((byte) 4, "Home", null, new GeoPoint(59f, 18f)));
        CompositeAdapter places = new CompositeAdapter(RuntimeEnvironment.getApplication(), 0, null);
        // addAll takes the ItemList's destinations; the row they give shows the name and gets a
        // non-null drawable in image1.
        places.addAll(found);
        View row = places.getView(0, null, null);
        assertEquals("Home", text1(row));
        assertNotNull(((ImageView) row.findViewById(R.id.image1)).getDrawable());

        // A map row carries its text under the view's id and its own id under -1.
        HashMap<Integer, Object> entry = new HashMap<Integer, Object>();
        entry.put(R.id.text1, "Entry");
        // A boxed long under -1, so getItemId can return it as the row id 7.
        entry.put(-1, 7L);
        CompositeAdapter entries = new CompositeAdapter(RuntimeEnvironment.getApplication(), 0, null);
        entries.add(entry);
        assertEquals("Entry", text1(entries.getView(0, null, null)));
        assertEquals(7L, entries.getItemId(0));
    }

    @Test
    public void aSearchResultWithoutAnIconShowsNoneInARecycledRow() throws Exception {
        CompositeAdapter results = new CompositeAdapter(RuntimeEnvironment.getApplication(),
                R.layout.composite_list_item_two_row_with_dist);
        SearchResult cafes = new SearchResult();
        cafes.title = "Cafes";
        // Only the first result has a Category icon, an 8x8 ARGB bitmap; the second has none.
        cafes.icon = new Category();
        cafes.icon.image = new RecyclableBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        SearchResult other = new SearchResult();
        other.title = "Other";
        results.add(cafes);
        results.add(other);

        // Row 0's view goes back in as convertView for row 1, so the Cafes image would stay
        // visible unless the adapter clears it; the null drawable checks that it does.
        View row = results.getView(1, results.getView(0, null, null), null);
        assertEquals("Other", text1(row));
        assertNull(((ImageView) row.findViewById(R.id.image1)).getDrawable());
    }

    @Test
    public void destinationsComeBackFromABundle() throws Exception {
        Destination a = new Destination((byte) 1, "Cafe", null, new GeoPoint(59.5f, 18.25f));
        // The second destination has a null position, so the round trip must also handle a missing
        // point.
        Destination b = new Destination((byte) 4, "Home", null, null);
        Bundle bundle = new Bundle();
        // The array is stored under "stop" and read back by element class; each element must
        // compare equal to its original.
        BundleSerializer.putSerializableArray(bundle, "stop", new Destination[] { a, b });
        Destination[] back = (Destination[]) BundleSerializer.getSerializableArray(bundle, "stop", Destination.class);
        assertEquals(2, back.length);
        assertEquals(a, back[0]);
        assertEquals(b, back[1]);
    }
}
