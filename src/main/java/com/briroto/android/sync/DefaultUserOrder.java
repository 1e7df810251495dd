package com.briroto.android.sync;

import com.briroto.android.api.ServiceState;

/**
 * Orders users: named users by id (ignoring case), anonymous users last.
 */
class DefaultUserOrder implements UserOrder
{
    @Override
    public int compare(Object a, Object b)
    {
        String x = ((ServiceState) a).getId();
        String y = ((ServiceState) b).getId();
        if ((null == x) || (null == y))
        {
            return (null == x) ? ((null == y) ? 0 : 1) : -1;
        }
        return x.compareToIgnoreCase(y);
    }
}
