package com.briroto.android.core;

/**
 * This interface represents an object that is observable. Its implementers name their own change
 * listener (C), done listener (D) and subscriber (S) types.
 */
public interface GObservable<C, D, S> extends GCommon {
	/**
	 * Returns the list representing base of the observable object.
	 * @return the array of items of observable
	 */
	public GArray						getItems();

	/**
	 * Sets the list representing the base of the observable object.
	 * @param list the array of items to set on observable
	 */
	public void							setItems(GArray list);

	/**
	 * Adds a listener to the observable object.
	 * @param listener the listener to add
	 */
	public void							addChangeListener(C listener);

	/**
	 * Adds a listener to the observable object.
	 * @param listener the listener to add
	 */
	public void							addDoneListener(D listener);

	/**
	 * Adds an object to the list of objects listening on this observable object.
	 * @param subscriber the object that is listening on this observable
	 */
	public void							addSubscriber(S subscriber);

	/**
	 * Remove an object from the list of objects listening on this observable object.
	 * @param subscriber the object that is listening on this observable
	 */
	public void							removeSubscriber(S subscriber);
}
