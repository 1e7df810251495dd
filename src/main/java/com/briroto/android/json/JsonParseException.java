package com.briroto.android.json;

/**
 * Thrown when a listener cancels parsing.
 */
public class JsonParseException extends Exception
{
	private static final long serialVersionUID = 1L;

	public JsonParseException()
	{
	}
}
