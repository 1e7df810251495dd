/*
 * Names a Comparator type and adds no methods of its own.
 */
package com.briroto.android.sync;

import java.util.Comparator;

interface UserOrder extends Comparator
{
}
