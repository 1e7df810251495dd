package com.briroto.android.core;

import java.util.Enumeration;

/**
 * GList is an interface for a linked-list based object. It provides methods to access it.
 */
public interface GList extends GCommon, Iterable {
	/**
	 * Ordered sequence with first/last access and forward and reverse enumeration.
	 */
	public GList copy();
	public int length();
	public Object getFirst();
	public Object getLast();
	public Enumeration elements();
	public Enumeration reverseElements();
}
