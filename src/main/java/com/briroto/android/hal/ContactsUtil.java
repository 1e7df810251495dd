package com.briroto.android.hal;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

/**
 * The contacts provider's contact table and photos.
 */
final class ContactsUtil
{
    private ContactsUtil()
    {
    }

    static Uri getContactsUri()
    {
        return ContactsContract.Contacts.CONTENT_URI;
    }

    static InputStream openContactPhotoInputStream(ContentResolver resolver, Uri contactUri, boolean preferHighres)
    {
        return ContactsContract.Contacts.openContactPhotoInputStream(resolver, contactUri, preferHighres);
    }
}
