package com.briroto.android.hal;

import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;

/**
 * The three contacts-provider queries ContactsLoader merges. Each projection has the columns 0
 * contact id, 1 sort key, 2 display name, 3 alternative display name, 4 type, 5 label, 6 value, and
 * each sort order is by contact id, which the merge relies on.
 */
final class ContactQueries
{
    static Uri PHONE_URI;
    static Uri EMAIL_URI;
    static Uri ADDRESS_URI;
    static String[] PHONE_PROJECTION;
    static String[] EMAIL_PROJECTION;
    static String[] ADDRESS_PROJECTION;
    static String EMAIL_SELECTION;
    static String ADDRESS_SELECTION;
    static String PHONE_SORT_ORDER;
    static String EMAIL_SORT_ORDER;
    static String ADDRESS_SORT_ORDER;

    private ContactQueries()
    {
    }

    static void init()
    {
        PHONE_URI = Phone.CONTENT_URI;
        EMAIL_URI = Email.CONTENT_URI;
        ADDRESS_URI = StructuredPostal.CONTENT_URI;
        PHONE_PROJECTION = projection(Phone.TYPE, Phone.LABEL, Phone.NUMBER);
        EMAIL_PROJECTION = projection(Email.TYPE, Email.LABEL, Email.ADDRESS);
        ADDRESS_PROJECTION = projection(StructuredPostal.TYPE, StructuredPostal.LABEL, StructuredPostal.FORMATTED_ADDRESS);
        EMAIL_SELECTION = Email.ADDRESS + " IS NOT NULL";
        ADDRESS_SELECTION = StructuredPostal.FORMATTED_ADDRESS + " IS NOT NULL";
        PHONE_SORT_ORDER = EMAIL_SORT_ORDER = ADDRESS_SORT_ORDER = Data.CONTACT_ID + " ASC";
    }

    private static String[] projection(String type, String label, String value)
    {
        return new String[] { Data.CONTACT_ID, Data.SORT_KEY_PRIMARY, Data.DISPLAY_NAME_PRIMARY,
            Data.DISPLAY_NAME_ALTERNATIVE, type, label, value };
    }
}
