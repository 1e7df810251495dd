package com.briroto.android.json;

/**
 * Simple adapter for the JsonListener interface. Implements simple ignore
 * semantics so that it can be extended to only handle the required cases.
 */
public class JsonListenerAdapter implements JsonListener
{
	/**
	 * @see com.briroto.android.json.JsonListener#startObject(int)
	 */
	@Override
	public boolean startObject(int depth)
	{
		// Every callback returns true, so a subclass that overrides only some events never cancels
		// parsing through the others.
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListener#endObject(int)
	 */
	@Override
	public boolean endObject(int depth)
	{
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListener#key(int, java.lang.String)
	 */
	@Override
	public boolean key(int depth, String key)
	{
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListener#endMember(int)
	 */
	@Override
	public boolean endMember(int depth)
	{
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListener#startArray(int)
	 */
	@Override
	public boolean startArray(int depth)
	{
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListener#endArray(int)
	 */
	@Override
	public boolean endArray(int depth)
	{
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListener#value(int, com.briroto.android.json.JsonToken)
	 */
	@Override
	public boolean value(int depth, JsonToken token)
	{
		return true;
	}

	/**
	 * @see com.briroto.android.json.JsonListener#onError(java.lang.String)
	 */
	@Override
	public boolean onError(String error)
	{
		// Returning true lets parsing go on after an error; the parser then discards the remaining
		// tokens.
		return true;
	}
}
