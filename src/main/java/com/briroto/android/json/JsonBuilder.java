package com.briroto.android.json;

import com.briroto.android.core.GCommon;

/**
 * Stack of listeners and builders used while parsing. A listener pushed
 * together with a depth may pop itself once parsing returns to that depth.
 */
public interface JsonBuilder extends GCommon
{
	/**
	 * Pushes new JSON listener into the current list of listeners
	 * at the current depth.
	 * @param listener Listener to push to the stack.
	 */
	public void push(JsonListener listener);

	/**
	 * Pushes new JSON listener into the current list of listeners
	 * and sets the current depth.
	 * @param listener Listener to push to the stack.
	 * @param depth Depth to continue from.
	 */
	public void push(JsonListener listener, int depth);

	/**
	 * Pushes new builder (GCommon object to collect the
	 * result data) object to the current stack.
	 * @param builder Builder to push to the stack.
	 */
	public void pushBuilder(GCommon builder);

	/**
	 * Removes the current JsonListener off the stack.
	 */
	public void pop();

	/**
	 * Removes the currently active builder from the stack.
	 */
	public void popBuilder();

	/**
	 * Access the currently active builder.
	 * @return Current builder.
	 */
	public GCommon peekBuilder();

	/**
	 * Reset the parser state by destroying all active listeners/builders.
	 */
	public void reset();
}
