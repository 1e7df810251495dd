/*
 * Orders Session objects by their safeString-wrapped sort keys, and on equal keys puts a Contact
 * before any other Session class.
 */
package com.briroto.android.hal;

import com.briroto.android.sync.Contact;
import com.briroto.android.sync.Session;

import java.util.Comparator;

class ContactComparator implements Comparator
{
    @Override
    public int compare(final Object x, final Object y)
    {
        return compareContacts((Session)x, (Session)y);
    }

    public int compareContacts(final Session x, final Session y)
    {
        int ret = StringUtils.safeString(x.getSortKey()).compareTo(StringUtils.safeString(y.getSortKey()));

        if (0 == ret)
        {
            ret = ret - ret;
            if (0 == ret)
            {
                ret = typeRank(x.getClass()) - typeRank(y.getClass());
            }
        }

        return ret;
    }

    int typeRank(final Class c)
    {
        // Contact ranks 0 and every other class ranks 2, so on equal keys a Contact x against a
        // non-Contact y gives 0 - 2 = -2.
        return (Contact.class == c) ? 0 : 2;
    }
}
