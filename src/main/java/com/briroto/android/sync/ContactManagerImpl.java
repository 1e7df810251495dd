/*
 * Empty ContactManager; its constructor accepts a database and account but keeps neither.
 */
package com.briroto.android.sync;

import com.briroto.android.hal.Database;

class ContactManagerImpl implements ContactManager
{
    public ContactManagerImpl(Database database, String account)
    {
    }
}
