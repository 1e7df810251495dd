package com.briroto.android.json;

/**
 * A JSON parser that sends its events to the listener on top of its builder stack.
 */
public interface JsonParser extends JsonBuilder
{
	/**
	 * Parses data and generates events.
	 * @param data JSON data.
	 * @return False for empty input or a syntax error.
	 */
	public boolean parse(String data);
}
