/*
 * Checks that the Destination table of SearchCacheHelper keeps rows only while a helper has it
 * open and is empty again for a new helper. The second test checks that RecentQueryProvider stores
 * a query saved through SearchRecentSuggestions and returns it as a suggestion.
 */
package se.pridatra.android.client.searchbar;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.SearchRecentSuggestions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SearchCacheHelperTest {

    /**
     * Counts the rows of Destination; the cursor is closed even if getCount throws.
     */
    private static int count(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT name FROM Destination", null);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    @Test
    public void keepsRowsWhileOpenAndEmptiesOnReopen() {
        SearchCacheHelper helper = new SearchCacheHelper(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues row = new ContentValues();
        row.put("name", "Station");
        row.put("poiid", 7);
        db.insert("Destination", null, row);
        row.put("name", "Central station");
        // The replace has the same poiid 7 and a new name, and it takes the first row's place
        // instead of adding a second one.
        db.replace("Destination", null, row);
        assertEquals(1, count(db));
        helper.close();

        // A fresh helper on the same database finds no rows.
        db = new SearchCacheHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        assertEquals(0, count(db));
    }

    @Test
    public void recentQueriesAreSavedAndSuggested() throws Exception {
        // Registers the provider under its authority, so both SearchRecentSuggestions and the
        // content resolver reach it.
        Robolectric.setupContentProvider(RecentQueryProvider.class, RecentQueryProvider.authority);
        new SearchRecentSuggestions(RuntimeEnvironment.getApplication(), RecentQueryProvider.authority,
                RecentQueryProvider.DATABASE_MODE_QUERIES).saveRecentQuery("Main street", null);
        // saveRecentQuery writes on its own background thread, so the test waits before it
        // queries.
        Thread.sleep(200);
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.net.Uri.parse("content://" + RecentQueryProvider.authority + "/search_suggest_query"),
                null, null, new String[] {""}, null);
        c.moveToFirst();
        assertEquals("Main street", c.getString(c.getColumnIndexOrThrow("suggest_text_1")));
        c.close();
    }
}
