/*
 * A LinkedList that also meets GList, giving forward and reverse Enumerations and returning its
 * iterators wrapped.
 */
package com.briroto.android.hal;

import com.briroto.android.core.GList;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;

public class HalLinkedList extends LinkedList implements GList {
	private static final long serialVersionUID = 1L;

	public HalLinkedList() {
	}

	public HalLinkedList(HalLinkedList list) {
		super(list);
	}

	@Override
	public int length() {
		return size();
	}

	public Enumeration elements() {
		return new DelegatingEnumeration(super.iterator());
	}

	public Enumeration reverseElements() {
		// The list iterator starts past the last element, so walking previous yields the elements
		// last to first.
		return new ReverseEnumeration(super.listIterator(size()));
	}

	@Override
	public Iterator iterator() {
		return new DelegatingIterator(super.iterator());
	}

	public GList copy() {
		return new HalLinkedList(this);
	}

	@Override
	public Object clone() {
		// Returns a new list built by the copy constructor, holding the same element references.
		return copy();
	}
}
