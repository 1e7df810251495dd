/*
 * Turns a ListIterator into an Enumeration that walks backward. The iterator must already be
 * placed past the elements wanted.
 */
package com.briroto.android.hal;

import java.util.Enumeration;
import java.util.ListIterator;

class ReverseEnumeration implements Enumeration {
	private ListIterator delegate;
	
	public ReverseEnumeration(ListIterator delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public boolean hasMoreElements() {
		return delegate.hasPrevious();
	}
	
	@Override
	public Object nextElement() {
		return delegate.previous();
	}

}
