package com.briroto.android.json;

import com.briroto.android.core.GCommon;

/**
 * Receives parse events in document order. A false return from any callback cancels the whole
 * parse, and no end events follow for containers still open. Depth is raised before startObject or
 * startArray and lowered after the matching end call, so both ends of a container report the same
 * depth.
 */
public interface JsonListener extends GCommon
{
	/**
	 * Specifies that the parser has reached a new object.
	 * @param depth Depth in graph of the object.
	 * @return True to continue with the parsing phase, false to cancel it.
	 */
	public boolean startObject(int depth);

	/**
	 * Marks the end of the object currently in progress.
	 * @param depth Depth in graph of the object.
	 * @return True to continue with the parsing phase, false to cancel it.
	 */
	public boolean endObject(int depth);

	/**
	 * Specifies the key that the next value in this object belongs to.
	 * @param depth Depth in graph of the object.
	 * @param key Key to use.
	 * @return True to continue with the parsing phase, false to cancel it.
	 */
	public boolean key(int depth, String key);

	/**
	 * Indicates the value for the current key has been emitted.
	 * @param depth Depth in graph of the object.
	 * @return True to continue with the parsing phase, false to cancel it.
	 */
	public boolean endMember(int depth);

	/**
	 * Specifies that the parser has reached a new array.
	 * @param depth Depth in graph of the object.
	 * @return True to continue with the parsing phase, false to cancel it.
	 */
	public boolean startArray(int depth);

	/**
	 * Marks the end of the current array.
	 * @param depth Depth in graph of the object.
	 * @return True to continue with the parsing phase, false to cancel it.
	 */
	public boolean endArray(int depth);

	/**
	 * Indicates a new value for the current object.
	 * @param depth Depth in graph of the object.
	 * @param token Data associated with the value.
	 * @return True to continue with the parsing phase, false to cancel it.
	 */
	public boolean value(int depth, JsonToken token);

	/**
	 * Called when an error occurs while parsing the data.
	 * @param message Description of the error.
	 * @return True to continue with the parsing phase, false to cancel it.
	 */
	public boolean onError(String message);
}
