/*
 * Empty ContactList implementation with no fields and no state.
 */
package com.briroto.android.sync;

class ContactListImpl implements ContactList
{
    public ContactListImpl()
    {
    }
}
