package com.briroto.android.core;

import java.util.Enumeration;

/**
 * GArray is an interface for an Array based object. It provides methods to access it.
 */
public interface GArray extends GCommon, Iterable {
	/**
	 * Indexed read access; clone() is typed to return a GArray.
	 */
	public int length();
	public Object at(int pos);
	public Enumeration elements();
	public GArray clone();
}
