package com.briroto.android.hal;

import android.database.ContentObserver;

/**
 * Notes a change to the contacts so that the loader reloads them when it is next active.
 */
class ContactsObserver extends ContentObserver
{
    private final ContactPhotoLoader loader;

    ContactsObserver(ContactPhotoLoader loader)
    {
        super(null);
        this.loader = loader;
    }

    @Override
    public void onChange(boolean selfChange)
    {
        loader.pendingRefresh = true;
    }
}
