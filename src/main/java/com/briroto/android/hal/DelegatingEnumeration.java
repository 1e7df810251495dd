/*
 * Adapts an Iterator to the Enumeration interface, forwarding each call so the list types here can
 * offer both views.
 */
package com.briroto.android.hal;

import java.util.Enumeration;
import java.util.Iterator;

class DelegatingEnumeration implements Enumeration {
	private Iterator delegate;
	
	public DelegatingEnumeration(Iterator delegate) {
		this.delegate = delegate;
	}
	
	@Override
	public boolean hasMoreElements() {
		return delegate.hasNext();
	}
	
	@Override
	public Object nextElement() {
		return delegate.next();
	}

}
