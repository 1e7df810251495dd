package com.briroto.android.core;

/**
 * This interface represents an object that is observable.
 */
public interface GObservable extends GCommon {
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
	public void							addChangeListener(Location listener);

	/**
	 * Adds a listener to the observable object.
	 * @param listener the listener to add
	 */
	public void							addDoneListener(DoneListener listener);

	/**
	 * Adds an object to the list of objects listening on this observable object.
	 * @param subscriber the object that is listening on this observable
	 */
	public void							addSubscriber(Subscriber subscriber);

	/**
	 * Remove an object from the list of objects listening on this observable object.
	 * @param subscriber the object that is listening on this observable
	 */
	public void							removeSubscriber(Subscriber subscriber);
}
