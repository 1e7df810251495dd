package com.briroto.android.hal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.briroto.android.sync.ContactAddress;
import com.briroto.android.sync.Contact;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactsLoaderTest
{
    /** The contacts provider's data rows, queried by kind (phones, emails, postals). */
    public static class ContactsProvider extends ContentProvider
    {
        SQLiteDatabase db;

        @Override
        public boolean onCreate()
        {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE data (contact_id INTEGER, sort_key TEXT, display_name TEXT, display_name_alt TEXT,"
                + " mimetype TEXT, data1 TEXT, data2 INTEGER, data3 TEXT)");
            return true;
        }

        public void add(int id, String name, String kind, String value, int type)
        {
            ContentValues row = new ContentValues();
            row.put("contact_id", id);
            row.put("sort_key", name);
            row.put("display_name", name);
            row.put("mimetype", kind);
            row.put("data1", value);
            row.put("data2", type);
            db.insert("data", null, row);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
        {
            String where = "mimetype = ?" + ((null == selection) ? "" : " AND (" + selection + ")");
            return db.query("data", projection, where, new String[] { uri.getLastPathSegment() }, null, null, sortOrder);
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private HalVector loaded;

    private HalVector load(PhotoLoader loader)
    {
        loaded = null;
        loader.start(new PhotoLoaderListener() {
            @Override
            public void onPhotosReady(PhotoLoader l)
            {
                loaded = l.getPhotos();
            }
        }, Platform.createScheduler());
        return await();
    }

    private HalVector await()
    {
        for (int i = 0; (null == loaded) && (i < 500); ++i)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Platform.sleep(10);
        }
        assertNotNull(loaded);
        return loaded;
    }

    private static String describe(Contact c)
    {
        StringBuilder s = new StringBuilder(c.getName());
        for (int i = 0; i < c.getAddresses().length(); ++i)
        {
            ContactAddress a = (ContactAddress) c.getAddresses().at(i);
            s.append(' ').append(a.getType()).append(':').append(a.getLabel()).append(':').append(a.getAddress());
        }
        return s.toString();
    }

    @Test
    public void phonesMailsAndAddressesMergeIntoOneSortedContactEach()
    {
        ContactsProvider p = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        p.add(7, "Bo", "phones", "555-7", 2);
        p.add(3, "Cy", "phones", "555-3", 1);
        p.add(3, "Cy", "phones", "", 1);
        p.add(5, "Al", "postals", "1 Main St", 1);
        p.add(3, "Cy", "emails", "cy@example.com", 2);
        p.add(7, "Bo", "emails", null, 1);

        HalVector contacts = load(HalFactory.newPhotoLoader(RuntimeEnvironment.getApplication()));

        assertEquals(3, contacts.size());
        assertEquals("Al 3:null:1 Main St", describe((Contact) contacts.at(0)));
        assertEquals("Bo 1:mobile:555-7", describe((Contact) contacts.at(1)));
        assertEquals("Cy 1:home:555-3 2:work:cy@example.com", describe((Contact) contacts.at(2)));
    }

    @Test
    public void changesWhileInactiveAreReloadedOnActivation()
    {
        ContactsProvider p = Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
        PhotoLoader loader = HalFactory.newPhotoLoader(RuntimeEnvironment.getApplication());
        assertEquals(0, load(loader).size());

        loader.setActive(false);
        p.add(1, "Di", "phones", "555-1", 2);
        RuntimeEnvironment.getApplication().getContentResolver().notifyChange(ContactsUtil.getContactsUri(), null);
        shadowOf(Looper.getMainLooper()).idle();
        loaded = null;
        loader.setActive(true);
        assertEquals("Di 1:mobile:555-1", describe((Contact) await().at(0)));
    }
}
